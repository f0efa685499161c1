/*
 * Stores a point's coordinates as base-10 strings and parses them into a new BigInteger on every
 * getter call, converting from HexPoint's hex form or from BigIntegers.
 */
package net.evvotec.twofactor.services.model;

import java.math.BigInteger;

public class EllipticPoint {

    private String x;
    private String y;

    public EllipticPoint() {
        super();
    }

    public BigInteger getX() {
        return new BigInteger(x);
    }

    public BigInteger getY() {
        return new BigInteger(y);
    }

    public EllipticPoint(HexPoint hexPoint) {
        // Hex to decimal text, e.g. hex "ff" is stored as "255".
        this.x = hexPoint.xAsInt().toString();
        this.y = hexPoint.yAsInt().toString();
    }

    public EllipticPoint(BigInteger x, BigInteger y) {
        this.x = x.toString();
        this.y = y.toString();
    }

}
