/*
 * Carries the group name of a subscribe acknowledgement; toString renders it as "Subscribe
 * (group)".
 */
package com.zalvora.vnelib;

public class SubscribeAckMessage {
    public String group;

    public SubscribeAckMessage(String group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return "Subscribe (" + group + ")";
    }

}
