package org.spongycastle.cms;

import java.math.BigInteger;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.Selector;

class i_2
        implements Selector {


    private X500Name b;
    private BigInteger c;
    private byte[] a;

    /**
     * Two nulls count as equal. Otherwise equals() of the first decides.
     */
    private boolean b(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Leaves the subject key id null.
     */
    public i_2(X500Name issuer, BigInteger serialNumber) {
        c(issuer, serialNumber);
    }


    public i_2(X500Name issuerName, BigInteger sertialNumber, byte[] subjectKeyId) {
        c(issuerName, sertialNumber);
        d(subjectKeyId);
    }

    /**
     * Leaves the issuer and serial null.
     */
    public i_2(byte[] subjectKeyId) {
        d(subjectKeyId);
    }

    private void c(X500Name issuer, BigInteger serialNumber) {
        this.b = issuer;
        this.c = serialNumber;
    }

    private void d(byte[] subjectKeyId) {
        this.a = subjectKeyId;
    }

    public Object clone()
    {
        return new i_2(b, c, a);
    }


    public boolean match(Object obj)
    {
        return false;
    }

    /**
     * All three fields must match, and nulls match only nulls.
     */
    public boolean equals(Object o) {
        if (!(o instanceof i_2)) {
            return false;
        }
        i_2 other = (i_2)o;
        return Arrays.areEqual(a, other.a) && b(c, other.c) && b(b,other.b);
    }

    /**
     * Built from the same three fields as equals, so equal instances hash alike. Null fields
     * contribute nothing.
     */
    public int hashCode()
    {
        int hc = Arrays.hashCode(a);

        if (c != null)
        {
            hc ^= c.hashCode();
        }

        if (b != null)
        {
            hc ^= b.hashCode();
        }

        return hc;
    }
}
