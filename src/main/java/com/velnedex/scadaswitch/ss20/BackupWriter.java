/*
 * Writes a timestamped copy of the text from Config.get() into ./backup, first deleting the oldest
 * backups so that at most maxbackup files remain once the new one is added.
 */
package com.velnedex.scadaswitch.ss20;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupWriter {
    private static final Logger logger =  LogManager.getLogger(BackupWriter.class);

    /**
     * Creates a backup for the Config.
     */
    public static void write() {
        int maxBackup = GatewayUI.props.getInt("maxbackup", 100);
        File dir = new File("./backup");
        FileFilter fileFilter = WildcardFileFilter.builder().setWildcards("config_*.xml").get();
        File[] files = dir.listFiles(fileFilter);
        if(files != null && files.length > 0) {
            // Names embed yyyyMMddHHmmss, so name order is age order. The loop deletes the
            // files.length + 1 - maxBackup oldest files to leave room for the new one; with 100
            // files and a limit of 100, one file is removed.
            Arrays.sort(files);
            for(int i = 0; i < files.length + 1 - maxBackup; i++) {
                files[i].delete();
            }
        }
        try {
            String fileContent = Config.get();
            dir.mkdirs();
            // Two backups within the same second get the same name, and the later one overwrites
            // the earlier one.
            File file = new File(dir, "config_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".xml");
            logger.trace("backup to " + file.getAbsolutePath());
            try (BufferedWriter fout = new BufferedWriter(new FileWriter(file))) {
                fout.write(fileContent);
            }
        } catch (IOException e) {
            StatusBar.set(1, "Exception while creating backup -- " + e.getMessage());
            logger.trace(e);
        }
    }
}
