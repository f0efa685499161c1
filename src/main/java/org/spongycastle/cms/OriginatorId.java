/*
 * Identifies a CMS originator by an issuer name with a serial number, by a subject key identifier,
 * or by all three. Equality and hashing use all three fields, and a field that is null equals only
 * a null field in the other id. The fields are set only by the constructors, through the two
 * private setters, so an id does not change after it is built.
 */
package org.spongycastle.cms;

import java.math.BigInteger;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.Selector;

class OriginatorId
        implements Selector {


    private X500Name issuer;
    private BigInteger serialNumber;
    private byte[] subjectKeyId;

    /**
     * Null matches only null; otherwise the result is a's own equals, so both values must be of
     * comparable types.
     */
    private boolean equalsObj(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    public OriginatorId(X500Name issuer, BigInteger serialNumber) {
        setIssuerAndSerial(issuer, serialNumber);
    }


    public OriginatorId(X500Name issuerName, BigInteger serialNumber, byte[] subjectKeyId) {
        setIssuerAndSerial(issuerName, serialNumber);
        setSubjectKeyID(subjectKeyId);
    }

    /**
     * The issuer and serial number stay null here, so this id equals only ids that also lack them.
     */
    public OriginatorId(byte[] subjectKeyId) {
        setSubjectKeyID(subjectKeyId);
    }

    private void setIssuerAndSerial(X500Name issuer, BigInteger serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    private void setSubjectKeyID(byte[] subjectKeyId) {
        this.subjectKeyId = subjectKeyId;
    }

    /**
     * The copy holds the same subjectKeyId array as the original, because setSubjectKeyID stores
     * the reference it is given.
     */
    public Object clone()
    {
        return new OriginatorId(issuer, serialNumber, subjectKeyId);
    }


    public boolean match(Object obj)
    {
        return false;
    }

    public boolean equals(Object o) {
        if (!(o instanceof OriginatorId)) {
            return false;
        }
        OriginatorId other = (OriginatorId)o;
        // Arrays.areEqual compares the key ids byte by byte, so two ids built from separate arrays
        // with the same bytes are equal.
        return Arrays.areEqual(subjectKeyId, other.subjectKeyId) && equalsObj(serialNumber, other.serialNumber) && equalsObj(issuer,other.issuer);
    }

    public int hashCode()
    {
        // The hash starts from the key id's content hash and XORs in only the fields that are set.
        // Fields that equals treats as equal give the same hash.
        int hc = Arrays.hashCode(subjectKeyId);

        if (serialNumber != null)
        {
            hc ^= serialNumber.hashCode();
        }

        if (issuer != null)
        {
            hc ^= issuer.hashCode();
        }

        return hc;
    }
}
