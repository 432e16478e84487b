/*
 * Declares an empty class with no fields or methods.
 */
package com.jalrevo.mlf.net.packet.filter;

public class PacketFilter {
}
