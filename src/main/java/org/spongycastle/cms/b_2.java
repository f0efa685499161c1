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

class b_2 {

    static RecipientInformationStore a(
            ASN1Set recipientInfos, AlgorithmIdentifier macAlg, e_2 content) {

        // The same as b with no provider.
        return b(
                recipientInfos, macAlg, content, null);
    }


    /**
     * Builds one store from all recipient infos, in set order.
     */
    static RecipientInformationStore b(
            ASN1Set recipientInfos, AlgorithmIdentifier macAlg, e_2 content, org.spongycastle.cms.a_2 provider) {

        ArrayList infos = new ArrayList();

        for (int i = 0; i != recipientInfos.size(); i++) {

            RecipientInfo info =
                    RecipientInfo.getInstance(recipientInfos.getObjectAt(i));

            // c may add zero, one or more entries to infos.
            c(infos, info, macAlg, content, provider);
        }

        return new RecipientInformationStore(infos);
    }

    private static void c(List infos, RecipientInfo info, AlgorithmIdentifier macAlg, e_2 content, org.spongycastle.cms.a_2 provider) {

        // Types matched by none of the branches below add nothing.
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

            // This branch receives the list itself rather than adding a single entry.
            KeyAgreeRecipientInformation.readRecipientInfo(
                    infos, (KeyAgreeRecipientInfo) recipientInfo, macAlg, content, provider);

        } else if (recipientInfo instanceof PasswordRecipientInfo) {

            infos.add(
                    new PasswordRecipientInformation(
                            (PasswordRecipientInfo) recipientInfo, macAlg, content, provider));
        }

    }

    /**
     * getInputStream only forwards to the source. The algorithm identifier is stored alongside.
     */
    static class c_2
            implements e_2 {
        private AlgorithmIdentifier a;
        private d_2 b;

        c_2(AlgorithmIdentifier algorithmIdentifier, d_2 source) {
            this.a = algorithmIdentifier;
            this.b = source;
        }

        public InputStream getInputStream()
                throws FileNotFoundException {
            return b.getInputStream();
        }
    }

    static class a_2
            implements e_2 {
        private AlgorithmIdentifier a;
        private d_2 b;

        a_2(AlgorithmIdentifier algorithmIdentifier, d_2 source) {
            this.a = algorithmIdentifier;
            this.b = source;
        }

        public InputStream getInputStream()
                throws FileNotFoundException {
            return b.getInputStream();
        }
    }

    /**
     * The digest covers only the bytes actually read through getInputStream, so b() should be
     * called after the stream is consumed.
     */
    static class b_3
            implements e_2 {


        private DigestCalculator a;
        private d_2 b;

        public b_3(DigestCalculator calc, d_2 source) {
            this.a = calc;
            this.b = source;
        }

        public byte[] b() {
            return a.getDigest();
        }

        public InputStream getInputStream()
                throws FileNotFoundException {
            // Every byte read is also fed to the digest calculator
            return new FilterInputStream(b.getInputStream()) {
                public int read()
                        throws IOException {
                    int b = in.read();
                    // End of stream (-1) is not fed to the digest.
                    if (b >= 0) {
                        a.getOutputStream().write(b);
                    }
                    return b;
                }

                public int read(byte b[], int off, int len)
                        throws IOException {
                    int num =  in.read(b, off, len);
                    // A read of 0 bytes writes nothing. A read of -1 is skipped.
                    if (num >= 0) {
                        a.getOutputStream().write(b, off, num);

                    }
                    return num;
                }
            };
        }
    }


}
