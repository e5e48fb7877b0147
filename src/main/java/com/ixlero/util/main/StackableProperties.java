package com.ixlero.util.main;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

/**
 * Properties that keep a stack of values for each key. Setting or loading a key
 * pushes its value on the key's stack; {@link #popProperty(String)} removes the
 * latest value and restores the previous one.
 */

public class StackableProperties extends Properties {
    private static final long serialVersionUID = 1;

    /**
     * Each key's stack holds every value pushed for it. The top of the stack matches the value
     * stored in the underlying table.
     */
    private Map<String, Stack<String>> map = new HashMap<String, Stack<String>>();

    public StackableProperties() {
    }

    /**
     * Defaults are both kept as defaults and pushed as the first layer. Popping a key that came
     * only from defaults falls back to the default. For example, defaults a=1, then
     * popProperty("a") returns "1".
     */
    public StackableProperties(Properties defaults) {
        super(defaults);
        pushAndSetProperties(defaults);
    }

    private void pushProperty(String key, String value) {
        if (!map.containsKey(key)) {
            map.put(key, new Stack<String>());
        }
        map.get(key).push(value);
    }

    private void pushAndSetProperties(Properties props) {
        if (props == null) {
            return;
        }
        Enumeration<?> enumProps = props.propertyNames();
        while (enumProps.hasMoreElements()) {
            String key = (String)enumProps.nextElement();
            // Values are read through getProperty, so values from the source's own defaults are
            // flattened in as ordinary entries.
            pushProperty(key, props.getProperty(key));
            super.setProperty(key, props.getProperty(key));
        }
    }

    /**
     * Removes the latest value of a key and restores the previous one, if any.
     * @param key the key
     * @return the value of the key after the pop
     */
    public synchronized String popProperty(String key) {
        // A key with no stack, such as one added through put, is simply removed.
        if (!map.containsKey(key) || map.get(key).isEmpty()) {
            remove(key);
        } else {
            map.get(key).pop();
            if (map.get(key).isEmpty()) {
                remove(key);
            } else {
                super.setProperty(key, map.get(key).peek());
            }
        }
        // The result may come from defaults, or be null when nothing remains.
        return getProperty(key);
    }

    /* (non-Javadoc)
     * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
     */
    @Override
    public synchronized Object setProperty(String key, String value) {
        // Every call pushes, even when the value is unchanged, so each setProperty needs its own
        // pop to undo.
        pushProperty(key, value);
        return super.setProperty(key, value);
    }

    /**
     * Push all the properties in a reader. Properties already existing are updated.
     * The properties can then be removed by calling {@link #popProperty(String)} - for each
     * property, one pop must be performed to get rid of the property. This is true even with
     * properties that did not already exist.
     */
    @Override
    public synchronized void load(Reader reader)
            throws IOException {
        // Parsing into a separate Properties first means a key repeated in the input is pushed
        // only once, with its last value.
        Properties propsLoadHolder = new Properties();
        propsLoadHolder.load(reader);
        pushAndSetProperties(propsLoadHolder);
    } // load(Reader)

    /* (non-Javadoc)
     * @see java.util.Properties#load(java.io.InputStream)
     */
    @Override
    public synchronized void load(InputStream in)
            throws IOException {
        Properties propsLoadHolder = new Properties();
        propsLoadHolder.load(in);
        pushAndSetProperties(propsLoadHolder);
    }

    /* (non-Javadoc)
     * @see java.util.Properties#loadFromXML(java.io.InputStream)
     */
    @Override
    public synchronized void loadFromXML(InputStream in)
            throws IOException, InvalidPropertiesFormatException {
        // Same approach as load: parse first, then push each key once.
        Properties propsLoadHolder = new Properties();
        propsLoadHolder.loadFromXML(in);
        pushAndSetProperties(propsLoadHolder);
    }

}
