/*
 * Keeps a local GeoLite2 country database current by comparing the MD5 of a cached tar.gz archive
 * in the plugin folder with a hash read from a remote URL, downloading and unpacking the archive
 * when they differ or the local one is missing. Unpacking copies the .mmdb entry of the archive
 * into the target database file. If neither hash can be obtained, it logs and stops the proxy. The
 * helpers print their errors and turn them into a null result or no action.
 */
package net.drasavel.bungee.service.utils.geoip;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.BungeeCord;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;

public class GeoIpUpdater
{
    private static final Logger log = Logger.getLogger(GeoIpUpdater.class.getName());
    // адреса по умолчанию, в конфиге tab-geo: download.md5-url и download.url
    static final String md5HashLink = "https://download.maxmind.com/app/geoip_download?edition_id=GeoLite2-Country&license_key=YOUR_LICENSE_KEY&suffix=tar.gz.md5";
    static final String mmdbLink = "https://download.maxmind.com/app/geoip_download?edition_id=GeoLite2-Country&license_key=YOUR_LICENSE_KEY&suffix=tar.gz";
    /**
     * The leading .+ lets the name include a directory, so
     * "GeoLite2-Country_x/GeoLite2-Country.mmdb" matches.
     */
    private static final Pattern pattern = Pattern.compile("^(.+)\\.mmdb");

    public static void checkForUpdatesAndInstall(File pluginDir, File dbFile, String md5HashLink, String mmdbLink)
    {
        // The archive is kept beside the database so its hash can be compared on the next start;
        // the .mmdb file itself is never hashed.
        File archiveFile = new File(pluginDir, "GeoLite2-Country.tar.gz");

        String localHash = getFileHash(archiveFile);
        String remoteHash = getRemoteHash(md5HashLink);

        if (localHash == null && remoteHash == null)
        {
            log.severe("НЕ МОГУ ОЬНОВИТЬ GEOIP!!! ПРОВЕРЬТЕ САЙТ, МОЖЕТ ПОМЕНЯЛАСЬ ССЫЛКА НА СКАЧКУ:");
            log.severe("URL: " + "https://dev.maxmind.com/geoip/geoip2/geolite2/");
            BungeeCord.getInstance().stop("Can't handlers GeoIp!");
        }
        else if (localHash == null || !(localHash.equals(remoteHash)))
        {
            downloadNewVersion(archiveFile, mmdbLink);
            // The hash is recomputed after the download; it is null only when no archive file
            // exists at all afterwards.
            localHash = getFileHash(archiveFile);
            // Unpacking runs even if the download failed, working on whatever archive file is
            // present.
            unpack(archiveFile, dbFile);
            if (localHash == null) log.severe("Updating to newest version of GeoIp is FAILED!");
        }
        else
        {
            log.fine("BASE IS NOW LATEST VERSION");
        }
    }

    private static String getFileHash(File file)
    {
        if (!file.exists()) return null;
        try
        {
            // Guava gives a lower-case hex string, which is compared character for character with
            // the trimmed remote value.
            HashCode hash = Files.hash(file, Hashing.md5());
            return hash.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private static String getRemoteHash(String md5HashLink)
    {
        try
        {
            URL url = new URL(md5HashLink);
            InputStream is = url.openStream();
            Scanner sc = new Scanner(is);
            try
            {
                // Only the first line of the response is used, with surrounding whitespace
                // trimmed.
                return sc.nextLine().trim();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                sc.close();
                is.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private static void downloadNewVersion(File file, String mmdbLink)
    {
        try
        {
            FileUtils.copyURLToFile(
                    new URL(mmdbLink),
                    file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void unpack(File in, File out)
    {
        try
        {
            GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(new FileInputStream(in));
            try (TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn))
            {
                TarArchiveEntry entry;
                // Each matching entry reopens the output without append, so if several entries
                // match, the last one's content is what remains.
                while ((entry = (TarArchiveEntry) tarIn.getNextEntry()) != null)
                {
                    Matcher matcher = pattern.matcher(entry.getName());

                    if (matcher.find())
                    {
                        int count;
                        byte[] data = new byte[1024];
                        FileOutputStream fos = new FileOutputStream(out.getPath(), false);
                        try (BufferedOutputStream dest = new BufferedOutputStream(fos, 1024))
                        {
                            // Reading the tar stream returns only the bytes of the current entry
                            // and -1 at its end, so exactly one entry is copied.
                            while ((count = tarIn.read(data, 0, 1024)) != -1)
                            {
                                dest.write(data, 0, count);
                            }
                        }
                        fos.close();
                    }
                }
                // Printed whenever the archive is read through, even if no entry matched.
                System.out.println("GepIP untar completed successfully!");
            }
            catch (IOException ex)
            {
                System.out.println("ОШИБКА РАЗАРХИВАЦИИ GEOIP!");
                ex.printStackTrace();
            }
            gzipIn.close();
        }
        catch (FileNotFoundException e)
        {
            System.out.println("ФАЙЛ НЕ НАЙДЕН!");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();

        }
    }
}
