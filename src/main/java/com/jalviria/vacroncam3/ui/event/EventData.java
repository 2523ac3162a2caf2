/*
 * Holds one event's string key-value map, a list position and an EventListView reference. They are
 * set and read through plain setters and getters with no checks, and start as null, null and 0.
 */
package com.jalviria.vacroncam3.ui.event;

import java.util.HashMap;

public class EventData {
    HashMap<String, String > event_data = null;
    EventListView eventListView = null;
    int pos = 0;
    public EventData() {}

    public void setPOS(int pos) { this.pos = pos; }
    public int getPOS() { return this.pos; }

    public void setEventData(HashMap<String, String > event_data) { this.event_data = event_data; }
    public HashMap<String, String > getEventData() { return this.event_data; }

    public void setEventListView(EventListView eventListView) { this.eventListView = eventListView; }
    public EventListView getEventListView() { return this.eventListView;}
}
