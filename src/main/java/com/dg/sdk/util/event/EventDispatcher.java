/*
 * Keeps one shared list of listeners and broadcasts integer events to them. addListener and
 * removeListener edit the list, and notifyListeners posts a task that calls whichever listeners
 * are registered when that task runs.
 */
package com.dg.sdk.util.event;

import android.os.Handler;

import java.util.LinkedList;

public class EventDispatcher {
	private static volatile EventDispatcher instance = null;
	
	/**
	 * The second null test inside the lock stops two racing threads from each building an
	 * instance.
	 */
	public static EventDispatcher getInstance() {
		if (instance == null) {
			synchronized (EventDispatcher.class) {
				if (instance == null) {
					instance = new EventDispatcher();
				}
			}
		}
		
		return instance;
	}
	
	public interface Listener {
		void onEvent(int event);
	}
	
	private LinkedList<Listener> listeners = new LinkedList<>();
	
	public void notifyListeners(final int event) {
		
		if (listeners == null) {
			listeners = new LinkedList<>();
		}
		
		// The Handler binds to the calling thread's Looper, so the caller needs a Looper, and
		// delivery happens later on that same thread.
		Handler handler = new Handler();
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Walks backwards, so the most recently added listener hears each event first.
				for (int i = listeners.size() - 1; i >= 0; --i) {
					listeners.get(i).onEvent(event);
				}
			}
		});
	}
	
	public void addListener(Listener listener) {
		
		if (listeners == null) {
			listeners = new LinkedList<>();
		}
		
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(Listener listener) {
		
		if (listeners == null) {
			return;
		}
		
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
}
