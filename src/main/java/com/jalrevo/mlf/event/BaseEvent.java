/*
 * Empty marker interface implemented by event types like HotUpdateFileEvent.
 */
package com.jalrevo.mlf.event;

public interface BaseEvent {
}
