/*
 * Public fields named exactly like the keys of the description message, so each maps one to one
 * onto its JSON key; unset fields stay null.
 */
package com.teltetix.quattropod.hostcontrol;

/**
 * This phone as described to the receiver by common.set_device_description.
 */
public class DescriptionItem {
    public String device_name;
    public String appversion;
    public String unique_id;
    public String os;
    public String country;
    public String language;
}
