/*
 * Chooses a screen view for a proxy object's class and creates it by reflection.
 * getViewClassForClass looks the class up in a fixed table, and getViewForClass calls the chosen
 * class's public constructor that takes an ObjectView.
 */
package com.talnorio.sigmadataentry.activities.objectview;

import com.talnorio.sigmadataentry.activities.objectview.views.ChannelObjectView;
import com.talnorio.sigmadataentry.activities.objectview.views.MeterObjectView;
import com.talnorio.sigmadataentry.activities.objectview.views.ObjectViewBase;
import com.talnorio.sigmadataentry.comms.proxies.Channel;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.NonPeriodicChannel;
import com.talnorio.sigmadataentry.comms.proxies.PeriodicChannel;

import java.lang.reflect.Constructor;

public class ViewFactory {

    /**
     * Each row pairs a proxy class with its view class; all three channel classes share
     * ChannelObjectView.
     */
    public final static Class[][] mappings = new Class[][] {
          {Meter.class, MeterObjectView.class},
          {Channel.class, ChannelObjectView.class},
          {PeriodicChannel.class, ChannelObjectView.class},
          {NonPeriodicChannel.class, ChannelObjectView.class}
    };

    /**
     * An unmapped class yields a null view class, so getConstructor fails. That failure, or any
     * error from the constructor, is caught and rethrown as a RuntimeException naming the object
     * class.
     */
    public final static ObjectViewBase getViewForClass(ObjectView context, Class objectClass) {
        Class viewClass = getViewClassForClass(objectClass);
        try {
            Constructor c = viewClass.getConstructor(new Class[] {ObjectView.class});
            return (ObjectViewBase)c.newInstance(context);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException("View not found for class:" + objectClass);
        }
    }

    public final static Class getViewClassForClass(Class objectClass) {
        for (Class[] classes : mappings) {
            // The comparison uses equals, so only exact classes match and a subclass missing from
            // the table returns null.
            if (classes[0].equals(objectClass)) {
                return classes[1];
            }
        }
        return null;
    }
}
