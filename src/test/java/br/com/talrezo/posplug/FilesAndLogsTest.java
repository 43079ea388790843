/*
 * Checks the engine's file calls and the day logs against the app's private storage under
 * Robolectric. One helper runs the same offset write, read and clear sequence with and without a
 * working directory, so both layouts are held to the same return codes. The assets test checks
 * that an asset is first copied into the cache and then read from there. The logs test runs in
 * order: write, read, export, crash tombstone, zip, then cleanup of old files by age, with each
 * step relying on the files left by the one before.
 */
package br.com.talrezo.posplug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import br.com.talrezo.pgweblib.implementacao.persistencia.logs.CrashLogger;
import br.com.talrezo.pgweblib.implementacao.persistencia.logs.ExtracaoLogs;
import br.com.talrezo.posplug.files.File;
import br.com.talrezo.posplug.logs.Logs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipFile;

import testsupport.Servers;

/** Engine files over FileStore, and the day logs, crash tombstones and their cleanup. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndLogsTest {

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Started before any file or log call, since every test here writes log files under the
        // files directory.
        Logs.iniciaLog(context);
    }

    /**
     * Runs the same sequence for one working directory; expected is where dados.bin should land on
     * disk, which checks how the directory is joined to the file name.
     */
    void offsetWritesAndReads(String dir, java.io.File expected) {
        File.iniciaArquivos(context, true, dir);
        // Writing 2 bytes at offset 3 creates the file, and the size is then 3 + 2 = 5, with the
        // gap before offset 3 read back as zeros.
        assertEquals(0, File.HW_iFileWriteEx("dados.bin", 3, 2, new byte[]{7, 8}));
        assertTrue(expected.exists());
        assertEquals(5, File.HW_iFileSize("dados.bin"));
        // Only the length argument counts: 3 of the 4 given bytes go to offsets 1 to 3, so byte 4
        // keeps its 8 and the file reads {0, 1, 2, 3, 8}.
        assertEquals(0, File.HW_iFileWriteEx("dados.bin", 1, 3, new byte[]{1, 2, 3, 9}));
        byte[] read = new byte[5];
        assertEquals(5, File.HW_iFileReadEx("dados.bin", 0, 5, read));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 8}, read);
        // An offset at the end of the file (5 of 5) gives -212, the same code as a missing file.
        assertEquals(-212, File.HW_iFileReadEx("dados.bin", 5, 1, read));
        assertEquals(-8, File.HW_iFileReadEx("dados.bin", -1, 1, read));
        // A length of 3 with a 2-byte buffer is rejected with -8, like the negative offset above.
        assertEquals(-8, File.HW_iFileWriteEx("dados.bin", 0, 3, new byte[2]));
        // Clearing by "dados" removes dados.bin, and later reads see it as missing.
        assertEquals(0, File.HW_ClearDirFiles("dados"));
        assertFalse(expected.exists());
        assertEquals(-212, File.HW_iFileReadEx("dados.bin", 0, 1, read));
    }

    @Test
    public void engineFilesWithAndWithoutWorkingDirectory() {
        // An empty working directory puts files straight under getFilesDir, and "pgweb" puts them
        // in a subfolder of it.
        offsetWritesAndReads("", new java.io.File(context.getFilesDir(), "dados.bin"));
        offsetWritesAndReads("pgweb", new java.io.File(context.getFilesDir(), "pgweb/dados.bin"));
        // Deleting a file that does not exist still reports 0.
        assertEquals(0, File.HW_iFileDel("nenhum.bin"));
        File.iniciaArquivos(context, true, "vazio");
        // In the new, empty working directory "vazio", clearing with an empty name gives -212.
        assertEquals(-212, File.HW_ClearDirFiles(""));
    }

    @Test
    public void assetsAreCopiedToTheCacheAndRead() throws Exception {
        // The one-argument form is the one used before reading assets.
        File.iniciaArquivos(context);
        assertEquals(10, File.HW_iFileSizeFromAssets("tabelas/emv.dat"));
        byte[] read = new byte[3];
        // Reading 3 bytes at offset 7 of the 10-byte asset reaches its end (7 + 3 = 10) and
        // returns "EMV".
        assertEquals(3, File.HW_iFileReadFromAssets("tabelas/emv.dat", 7, 3, read));
        assertArrayEquals("EMV".getBytes(), read);
        // The cached copy keeps only the base name, without the "tabelas" folder.
        assertTrue(new java.io.File(context.getCacheDir(), "emv.dat").exists());
        // A missing asset gives -212 for both size and read, the code used for missing engine
        // files.
        assertEquals(-212, File.HW_iFileSizeFromAssets("tabelas/nenhum.dat"));
        assertEquals(-212, File.HW_iFileReadFromAssets("tabelas/nenhum.dat", 0, 3, read));
    }

    @Test
    public void dayLogsAreWrittenReadExportedZippedAndOldOnesDeleted() throws Exception {
        // POS_Log adds a time prefix of the form [hh:mm:ss.mmm]- to the comms_ file, while PP_Log
        // writes its text as given to the ppsers_ file.
        Logs.POS_Log("comunicacao");
        Logs.PP_Log("[10:00:00.000]-pinpad");
        // The (?s) flag lets .* span newlines, so further lines after the first are allowed.
        assertTrue(Logs.leArquivoLog(new Date(), "comms_%s").matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}]-comunicacao\n.*"));
        assertEquals("[10:00:00.000]-pinpad\n", Logs.leArquivoLog(new Date(), "ppsers_%s"));
        // The export throws IOException until external storage reports mounted.
        assertThrows(java.io.IOException.class, () -> Logs.externaArquivoLog(new Date()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The export answers with newline-separated paths, and the first one must exist.
        String[] exported = Logs.externaArquivoLog(new Date()).split("\n");
        assertTrue(new java.io.File(exported[0]).exists());

        // The previous default handler is saved and restored after the crash, so other tests keep
        // their own handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        java.util.List<Throwable> ended = new java.util.ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.add(e));
        // Installing after the recording handler shows that CrashLogger passes the exception on to
        // the handler that was set before it.
        CrashLogger.install(context);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("falha"));
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertEquals("falha", ended.get(0).getMessage());
        // The zip is written as log.zip in the files directory, and its path is what comes back;
        // entries are named prefix_yyMMdd.txt.
        assertEquals(context.getFilesDir().getPath(), Logs.compactarParaZip());
        try (ZipFile zip = new ZipFile(new java.io.File(context.getFilesDir(), "log.zip"))) {
            String today = new SimpleDateFormat("yyMMdd").format(new Date());
            assertTrue(zip.getEntry("tombstone_" + today + ".txt") != null);
            assertTrue(zip.getEntry("comms_" + today + ".txt") != null);
        }

        // A comms_ file dated 40 days back is old enough for deleteLogs to remove it and return
        // true.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -40);
        String oldName = "comms_" + new SimpleDateFormat("yyMMdd").format(old.getTime());
        Servers.write(new java.io.File(context.getFilesDir(), oldName), "velho");
        assertTrue(Logs.deleteLogs());
        assertFalse(new java.io.File(context.getFilesDir(), oldName).exists());

        // Going back three more months gives a tombstone_ file about 130 days old.
        old.add(Calendar.MONTH, -3);
        String older = "tombstone_" + new SimpleDateFormat("yyMMdd").format(old.getTime());
        Servers.write(new java.io.File(context.getFilesDir(), older), "velho");
        // Creating ExtracaoLogs runs its own cleanup, which removes the old tombstone.
        new ExtracaoLogs(context, "");
        assertFalse(new java.io.File(context.getFilesDir(), older).exists());
        // With the old files already gone, deleteLogs returns false.
        assertFalse(Logs.deleteLogs());
    }
}
