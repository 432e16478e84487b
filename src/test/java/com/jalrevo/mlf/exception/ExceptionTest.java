/*
 * Checks how BaseException's constructors set code, message and text, and the messages of two
 * subclasses.
 */
package com.jalrevo.mlf.exception;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ExceptionTest {

	@Test
	void baseExceptionMessageAndText() {
		BaseException plain = new BaseException(12, "bad");
		assertEquals(12, plain.getErrCode());
		assertEquals("bad", plain.getMessage());
		// With only a message, toString is the bare message, but a wrapped cause gives the class
		// name, a colon and the message.
		assertEquals("bad", plain.toString());

		BaseException wrapped = new BaseException(new IllegalStateException("cause"));
		// Wrapping a cause sets the code to -10001 and takes the cause's message.
		assertEquals(-10001, wrapped.getErrCode());
		assertEquals("cause", wrapped.getMessage());
		assertEquals(BaseException.class.getName() + ": cause", wrapped.toString());

		BaseException withParams = new BaseException(7, "a", "b");
		// The code-and-params form keeps the params but sets no message, so toString is the class
		// name alone.
		assertNull(withParams.getMessage());
		assertArrayEquals(new String[] { "a", "b" }, withParams.getParms());
		assertEquals(BaseException.class.getName(), withParams.toString());

		// A code alone gives an empty message rather than null.
		assertEquals("", new BaseException(3).getMessage());
	}

	@Test
	void connectionAndTemplateMessages() {
		// The messages embed host and port, the template id, and the field name with its value.
		assertEquals("无法连接到服务器 【localhost:8080】", new ServerConnectionException("localhost", 8080).getMessage());
		assertEquals("Template[5]异常 : broken", new TemplateDataException(5, "broken").getMessage());
		assertEquals("Template[5]字段(price)异常, fieldValue=null", new TemplateDataException(5, "price", null).getMessage());
	}
}
