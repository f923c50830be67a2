// Stand-in for Urban Airship's named user (not the real SDK): keeps the id in memory.
package com.urbanairship.push;

public class NamedUser {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
