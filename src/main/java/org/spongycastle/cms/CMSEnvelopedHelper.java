/*
 * Builds a RecipientInformationStore from an ASN.1 set of RecipientInfo entries, choosing the
 * recipient class by each entry's concrete type. The nested classes adapt a CMSReadable to
 * CMSSecureReadable. Two of them pass the source stream through unchanged. The digest one passes
 * every byte read through a DigestCalculator, so its digest matches exactly the content that was
 * consumed.
 */
package org.spongycastle.cms;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.cms.KEKRecipientInfo;
import org.spongycastle.asn1.cms.KeyAgreeRecipientInfo;
import org.spongycastle.asn1.cms.KeyTransRecipientInfo;
import org.spongycastle.asn1.cms.PasswordRecipientInfo;
import org.spongycastle.asn1.cms.RecipientInfo;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.DigestCalculator;

class CMSEnvelopedHelper {

    static RecipientInformationStore buildRecipientInformationStore(
            ASN1Set recipientInfos, AlgorithmIdentifier macAlg, CMSSecureReadable content) {

        // The same as the four-argument form with no provider.
        return buildRecipientInformationStore(
                recipientInfos, macAlg, content, null);
    }


    static RecipientInformationStore buildRecipientInformationStore(
            ASN1Set recipientInfos, AlgorithmIdentifier macAlg, CMSSecureReadable content, AuthAttributesProvider provider) {

        ArrayList infos = new ArrayList();

        // An empty set gives an empty store.
        for (int i = 0; i != recipientInfos.size(); i++) {

            RecipientInfo info =
                    RecipientInfo.getInstance(recipientInfos.getObjectAt(i));

            // readRecipientInfo may add zero, one or more entries to infos.
            readRecipientInfo(infos, info, macAlg, content, provider);
        }

        return new RecipientInformationStore(infos);
    }

    /**
     * Key transport, KEK and password entries each add exactly one entry. Key agreement is handed
     * to KeyAgreeRecipientInformation, which adds its own entries. An entry of any other type adds
     * nothing and is skipped without an error.
     */
    private static void readRecipientInfo(List infos, RecipientInfo info, AlgorithmIdentifier macAlg, CMSSecureReadable content, AuthAttributesProvider provider) {

        ASN1Encodable recipientInfo = info.getInfo();
        if (recipientInfo instanceof KeyTransRecipientInfo) {

            infos.add(
                    new KeyTransRecipientInformation(
                            (KeyTransRecipientInfo) recipientInfo, macAlg, content, provider));

        } else if (recipientInfo instanceof KEKRecipientInfo) {

            infos.add(
                    new KEKRecipientInformation(
                            (KEKRecipientInfo) recipientInfo, macAlg, content, provider));

        } else if (recipientInfo instanceof KeyAgreeRecipientInfo) {

            KeyAgreeRecipientInformation.readRecipientInfo(
                    infos, (KeyAgreeRecipientInfo) recipientInfo, macAlg, content, provider);

        } else if (recipientInfo instanceof PasswordRecipientInfo) {

            infos.add(
                    new PasswordRecipientInformation(
                            (PasswordRecipientInfo) recipientInfo, macAlg, content, provider));
        }

    }

    /**
     * Returns the source's stream unchanged; the algorithm identifier is only stored.
     */
    static class CMSEnvelopedSecureReadable
            implements CMSSecureReadable {
        private AlgorithmIdentifier algorithm;
        private CMSReadable readable;

        CMSEnvelopedSecureReadable(AlgorithmIdentifier algorithmIdentifier, CMSReadable source) {
            this.algorithm = algorithmIdentifier;
            this.readable = source;
        }

        public InputStream getInputStream()
                throws FileNotFoundException {
            return readable.getInputStream();
        }
    }

    /**
     * Same pass-through as CMSEnvelopedSecureReadable, for authenticated data.
     */
    static class CMSAuthenticatedSecureReadable
            implements CMSSecureReadable {
        private AlgorithmIdentifier algorithm;
        private CMSReadable readable;

        CMSAuthenticatedSecureReadable(AlgorithmIdentifier algorithmIdentifier, CMSReadable source) {
            this.algorithm = algorithmIdentifier;
            this.readable = source;
        }

        public InputStream getInputStream()
                throws FileNotFoundException {
            return readable.getInputStream();
        }
    }

    /**
     * The digest covers only the bytes actually read through getInputStream, so getDigest() should be
     * called after the stream is consumed.
     */
    static class CMSDigestAuthenticatedSecureReadable
            implements CMSSecureReadable {


        private DigestCalculator digestCalculator;
        private CMSReadable readable;

        public CMSDigestAuthenticatedSecureReadable(DigestCalculator calc, CMSReadable source) {
            this.digestCalculator = calc;
            this.readable = source;
        }

        public byte[] getDigest() {
            return digestCalculator.getDigest();
        }

        /**
         * Each call wraps a fresh stream from the source, so reading twice feeds the digest twice
         * if the source allows it.
         */
        public InputStream getInputStream()
                throws FileNotFoundException {
            // Every byte read is also fed to the digest calculator
            return new FilterInputStream(readable.getInputStream()) {
                public int read()
                        throws IOException {
                    int b = in.read();
                    // -1 marks end of stream and is not written to the digest.
                    if (b >= 0) {
                        digestCalculator.getOutputStream().write(b);
                    }
                    return b;
                }

                public int read(byte b[], int off, int len)
                        throws IOException {
                    int num =  in.read(b, off, len);
                    // Only the num bytes actually read are added; -1 at end of stream adds
                    // nothing.
                    if (num >= 0) {
                        digestCalculator.getOutputStream().write(b, off, num);

                    }
                    return num;
                }
            };
        }
    }


}
