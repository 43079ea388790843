package app.files;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * @brief Cálculo e renderização em hexadecimal de digest MD5.
 */
public final class FileDigest {

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xff maps a negative byte to 0..255, and adding 0x100 forces three hex digits
            // so that dropping the first keeps a leading zero; byte 0x0a gives "10a", then "0a".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * @brief Calcula o MD5 de um arquivo do sistema de arquivos.
     * @param path Caminho completo para o arquivo.
     * @return Digest MD5 em hexadecimal, ou null em caso de erro.
     */
    public static String md5Of(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] buf = new byte[1024];
            int bytesLidos = 0;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Ends only when read returns -1; a zero-length read adds nothing to the digest.
            while (bytesLidos != -1) {
                bytesLidos = in.read(buf);
                if (bytesLidos > 0) digest.update(buf, 0, bytesLidos);
            }
            return toHex(digest.digest());

        } catch (Exception e) {
            // erro de leitura: retorna null
        } finally {
            if (in != null) try { in.close(); } catch (Exception e) {}
        }
        return null;
    }
}
