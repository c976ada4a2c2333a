package com.prilebex.shield.internal;

import java.util.List;

/**
 * A parsed resource index: checksum and size describe the resource pack, digest is the SHA-256 of
 * the index bytes (also written as the receipt), and baseDigest names the predecessor index.
 */
public final class ResourceManifest {
    public final int formatVersion;
    public final String checksum;
    public final long size;
    public final String url;
    public final String digest;
    public final String baseDigest;
    public final List<ResourceEntry> entries;
    public final long downloadSize;

    public ResourceManifest(int formatVersion, String checksum, long size, String url,
            String digest, String baseDigest, List<ResourceEntry> entries, long downloadSize) {
        this.formatVersion = formatVersion;
        this.checksum = checksum;
        this.size = size;
        this.url = url;
        this.digest = digest;
        this.baseDigest = baseDigest;
        this.entries = entries;
        this.downloadSize = downloadSize;
    }
}
