/*
 * Maps between local proxy classes and remote class names by reflection, and turns each failure
 * into a RuntimeException.
 */
package com.talnorio.sigmadataentry.comms.proxies;

public class ItemProxyFactory {
    public static final ItemProxy createItemProxy(int id, String className) {
        try {
            // className must name an ItemProxy subclass with a public no-argument constructor.
            ItemProxy item = (ItemProxy) Class.forName(className).newInstance();
            item.setId(id);
            return item;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException("Code error - contact support");
        }
    }

    public static final String getRemoteClassForType(Class klass) {
        try {
            // Reads the public TEAMCLASS field, and get(null) works because that field is static.
            return String.valueOf(klass.getField("TEAMCLASS").get(null));
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException("Code problem - contact support");
        }
    }
}
