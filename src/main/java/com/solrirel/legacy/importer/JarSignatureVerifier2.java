/*
 * Checks that the JAR holding this class was signed with a key whose public-key digest matches an
 * expected value. The verification opens that JAR and walks each entry that is not a directory and
 * does not start with the excluded prefix. It reads each such entry in full, then requires that
 * one of its signers or certificates carries the trusted key. A failing entry, or a JAR in which
 * no entry was checked, raises IllegalArgumentException. The expected digest is rebuilt on each
 * call by XOR-ing two static arrays.
 */
package com.solrirel.legacy.importer;

import com.solrirel.common.text.LocalFileEncryptionUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarSignatureVerifier2
{

    /* ================================================================================ */
    /* FIELDS */

    private static final byte[] maskedKey = {};

    private static final byte[] keyMask = {};
    
    /* ================================================================================ */
    /* METHODS */

    /**
     * Unmasks the expected digest of the trusted public key.
     */
    public static byte[] getExpectedDigest()
    {
        // The result takes maskedKey's length and each byte is maskedKey[i] ^ keyMask[i], e.g.
        // 0x5A ^ 0x0F = 0x55; a fresh array is built on every call.
        byte[] digest = new byte[maskedKey.length];
        for (int i = 0; i < digest.length; i++)
        {
            digest[i] = (byte) (maskedKey[i] ^ keyMask[i]);
        }
        return digest;
    }


	public static void ensureLoaded()
    {
    }

    private static void verifyJarSignatures() throws Exception
    {
        final String jarPath = getJarPath();
        if (jarPath == null)
        {
            throw new IllegalArgumentException();
        }

        // Passing verify=true makes JarFile check each entry against the signed manifest while the
        // entry is read, so a tampered entry fails during the read loop below.
        try (JarFile jar = new JarFile(jarPath, true))
        {
            // Scratch buffer reused for every entry; the bytes are thrown away, since only reading
            // to the end matters.
            byte[] buffer = new byte[8192];
            int checked = 0;

            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements())
            {
                final JarEntry entry = entries.nextElement();

                /* Skip directories and entries with the excluded prefix */
                if (entry.isDirectory() ||
                		entry.getName().startsWith(LocalFileEncryptionUtil.decryptOrExit("")))
                {
                    continue;
                }

                /*
                 * Read entry data to trigger signature verification.
                 */
                try (InputStream in = jar.getInputStream(entry))
                {
                    // JarEntry reports its code signers only after its stream has been read to the
                    // end, so this loop must finish before verifyEntry is called.
                    while (in.read(buffer) != -1)
                    {
                        // no-op
                    }
                }

                if (!verifyEntry(entry))
                {
                    throw new IllegalArgumentException();
                }

                checked++;
            }

            // Rejects an archive where every entry was skipped or none exist, so an empty or fully
            // excluded JAR does not count as verified.
            if (checked == 0)
            {
                throw new IllegalArgumentException();
            }
        }
    }

    private static boolean verifyEntry(JarEntry entry) throws Exception
    {
        // When signers are present, the decision rests on them alone: a non-matching signer list
        // returns false and never reaches the certificate fallback.
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers != null && signers.length > 0)
        {
            /*
             * Accept if any signer's certificate matches the trusted key.
             */
            for (CodeSigner signer : signers)
            {
                X509Certificate cert = getSignerCertificate(signer);
                if (cert != null && isTrustedKey(cert))
                {
                    return true;
                }
            }
            return false;
        }

        /*
         * Fall back to the entry's certificates; accept if any X509 certificate
         * matches the trusted key.
         */
        Certificate[] certs = entry.getCertificates();
        if (certs == null || certs.length == 0)
        {
            return false;
        }

        for (Certificate cert : certs)
        {
            if (cert instanceof X509Certificate && isTrustedKey((X509Certificate) cert))
            {
                return true;
            }
        }
        return false;
    }

    private static X509Certificate getSignerCertificate(CodeSigner signer)
    {
        if (signer == null)
        {
            return null;
        }
        // Only the first certificate of the signer's path is taken, which is the signer's own
        // certificate; issuers further up the chain are not compared.
        final CertPath path = signer.getSignerCertPath();
        if (path == null)
        {
            return null;
        }
        List<? extends Certificate> list = path.getCertificates();
        if (list == null || list.isEmpty())
        {
            return null;
        }
        Certificate c = list.get(0);
        return (c instanceof X509Certificate) ? (X509Certificate) c : null;
    }

    private static boolean isTrustedKey(X509Certificate cert) throws Exception
    {
        // The digest covers the encoded public key rather than the whole certificate, so a
        // reissued certificate carrying the same key still matches.
        byte[] encoded = cert.getPublicKey().getEncoded();
        byte[] digest = MessageDigest.getInstance(LocalFileEncryptionUtil.decryptOrExit("")).digest(encoded);
        return MessageDigest.isEqual(digest, getExpectedDigest());
    }

    /**
     * Tries to resolve the path of the JAR file containing this class.
     * @return the path of the JAR file, or {@code null} if no such
     *         path was able to be determined.
     */
    private static String getJarPath()
    {
        ProtectionDomain domain = JarSignatureVerifier2.class.getProtectionDomain();
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null)
        {
            return null;
        }

        // When the location starts with the configured prefix, its first four characters are
        // dropped, and any "!/" suffix naming a path inside the archive is cut off, leaving a URI
        // for File.
        String location = domain.getCodeSource().getLocation().toString();
        if (location.startsWith(LocalFileEncryptionUtil.decryptOrExit("")))
        {
            location = location.substring(4);
        }
        int idx = location.indexOf("!/");
        if (idx >= 0)
        {
            location = location.substring(0, idx);
        }

        try
        {
            // new File(URI) accepts only absolute hierarchical file URIs; any other form or a
            // malformed string lands in the catch and returns null, which verifyJarSignatures
            // turns into IllegalArgumentException.
            return new File(new URI(location)).getPath();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
