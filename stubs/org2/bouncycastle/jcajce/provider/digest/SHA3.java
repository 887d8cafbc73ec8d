/*
 * Stand-in for the repackaged BouncyCastle SHA3 digests that BiLogger hashes with: the same
 * names, handing on to the real BouncyCastle provider (org.bouncycastle:bcprov-jdk18on).
 */
package org2.bouncycastle.jcajce.provider.digest;

public final class SHA3 {

    private SHA3() { }

    public static class DigestSHA3 extends org.bouncycastle.jcajce.provider.digest.SHA3.DigestSHA3 {
        public DigestSHA3(int size) {
            super(size);
        }
    }

    public static class Digest224 extends DigestSHA3 {
        public Digest224() {
            super(224);
        }
    }
}
