/*
 * Finds the certificate that signed an APK's AndroidManifest.xml entry and returns the hashCode of
 * an Android Signature built from its encoded bytes. It returns 0 when the entry is absent, when
 * it carries no certificates, or when any step throws.
 */
package cn.lannorex.util;

import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// 读取安装包的签名
public class SignHelper
{
    /**
     * @return 签署AndroidManifest.xml的证书的hashCode，与PackageManager给出的signatures[0]一致；
     *         不是已签名的安装包时为0
     */
    public static int getSignaturesFromApk(String apkPath)
    {
        // The true argument asks JarFile to verify signatures, which is what fills in the entry's
        // certificates.
        try (JarFile jar = new JarFile(apkPath, true))
        {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            if (entry == null)
            {
                return 0;
            }
            // 证书只有在条目读完、校验之后才能取得
            byte[] buffer = new byte[8192];
            try (InputStream is = jar.getInputStream(entry))
            {
                // The loop body is empty on purpose: reading only drives verification, and the
                // bytes are thrown away.
                while (is.read(buffer) != -1)
                {
                }
            }
            Certificate[] certs = entry.getCertificates();
            if (certs == null || certs.length == 0)
            {
                return 0;
            }
            // Only the first certificate is used.
            return new Signature(certs[0].getEncoded()).hashCode();
        } catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }
}
