/*
 * Keeps a point's coordinates as base-16 strings, taken as raw hex text, from BigIntegers, or from
 * an EllipticPoint's decimal values, and parses them back to BigInteger in xAsInt and yAsInt.
 */
package net.evvotec.twofactor.services.model;

import java.math.BigInteger;

public class HexPoint {

    private String x;
    private String y;

    public HexPoint() {
        super();
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public BigInteger xAsInt() {
        // Parses x as base 16, e.g. "ff" gives 255; non-hex text throws NumberFormatException.
        return new BigInteger(x, 16);
    }

    public BigInteger yAsInt() {
        return new BigInteger(y, 16);
    }

    public HexPoint(String x, String y) {
        this.x = x;
        this.y = y;
    }

    public HexPoint(EllipticPoint ellipticPoint) {
        // toString(16) yields lowercase hex with no prefix, e.g. 255 becomes "ff".
        this.x = ellipticPoint.getX().toString(16);
        this.y = ellipticPoint.getY().toString(16);
    }

    public HexPoint(BigInteger x, BigInteger y) {
        this.x = x.toString(16);
        this.y = y.toString(16);
    }

}
