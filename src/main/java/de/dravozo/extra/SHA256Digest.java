package de.dravozo.extra;

/**
 * SHA-256, as computed by Bouncy Castle.
 */
public class SHA256Digest extends org.bouncycastle.crypto.digests.SHA256Digest {
}
