package de.dravozo.extra;

/**
 * MD5, as computed by Bouncy Castle.
 */
public class MD5Digest extends org.bouncycastle.crypto.digests.MD5Digest {
}
