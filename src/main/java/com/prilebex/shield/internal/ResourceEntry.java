/*
 * Immutable value holding one resource's checksum, size, external flag and name, each fixed once
 * at construction.
 */
package com.prilebex.shield.internal;

public final class ResourceEntry {
    public final String checksum;
    public final long size;
    public final boolean external;
    public final String name;

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public ResourceEntry(String checksum, long size, boolean external, String name) {
        this.checksum = checksum;
        this.size = size;
        this.external = external;
        this.name = name;
    }
}
