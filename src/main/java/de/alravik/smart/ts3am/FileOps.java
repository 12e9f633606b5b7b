package de.alravik.smart.ts3am;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File operations
 */

public class FileOps
{

    /**
     * remove a file from storage
     * @param inputFilePath
     * @return
     */
    public static boolean removeFile(String inputFilePath)
    {
        boolean success = false;
        try {
            File file = new File(inputFilePath);
            success = file.delete();
        } catch (Exception e) {
            Log.i("FileOps::removeFile", "Error");
            e.printStackTrace();
        }
        return success;
    }

    /**
     * remove a file from storage
     * @param inputPath
     * @param fileName
     * @return
     */
    public static boolean removeFile(String inputPath, String fileName)
    {
        // inputPath must end with a separator, since none is inserted, e.g. "/a/b" + "c.xml" gives
        // "/a/bc.xml".
        return removeFile(inputPath + fileName);
    }

    /**
     * remove multiple files from storage
     * @param inputFileList
     * @return
     */
    public static ArrayList<String> removeFiles(ArrayList<String> inputFileList)
    {
        // Only the paths that were actually deleted are returned; failures are left out.
        ArrayList<String> backList = new ArrayList<String>();
        for (int i = 0; i < inputFileList.size(); i++) {
            if (removeFile(inputFileList.get(i))) backList.add(inputFileList.get(i));
        }
        return backList;
    }

    /**
     * delete file (same as remove)
     * @param inputFilePath
     * @return
     */
    public static boolean deleteFile(String inputFilePath)
    {
        return removeFile(inputFilePath);
    }

    /**
     * delete multiple files
     * @param inputFileList
     * @return
     */
    public static ArrayList<String> deleteFiles(ArrayList<String> inputFileList)
    {
        // Behaves the same as removeFiles.
        ArrayList<String> backList = new ArrayList<String>();
        for (int i = 0; i < inputFileList.size(); i++) {
            if (removeFile(inputFileList.get(i))) backList.add(inputFileList.get(i));
        }
        return backList;
    }

    /**
     * returns the next free file number (highest number + 1), e.g. 3.xml => 4
     * @param filePath
     * @return
     */
    public static int getHighestFileInFolder(String filePath)
    {
        // Starting at -1 makes an empty or missing folder return 0.
        int highestFile = -1;
        String inputPath = filePath;
        if (!inputPath.endsWith("/")) inputPath += "/";
        File directory = new File(inputPath);
        if (directory.exists()) {
            for (File file : directory.listFiles()) {
                // Only entries named as a number plus ".xml" count, e.g. "3.xml" gives 3 and a
                // result of 4; any other name is skipped.
                if (!file.getName().matches("[0-9]+\\.xml")) continue;
                int number = Integer.parseInt(file.getName().replace(".xml", ""));
                if (number > highestFile) highestFile = number;
            }
        }
        highestFile++;
        return highestFile;
    }

    /**
     * returns a list of all files in the folder with a specific extension
     * @param filePath
     * @param extension
     * @return
     */
    public static ArrayList<String> searchForFiles(String filePath, String extension)
    {
        ArrayList<String> sList = new ArrayList<String>();
        String inputPath = filePath;
        if (!inputPath.endsWith("/")) inputPath = inputPath + "/";
        File directory = new File(inputPath);
        if (directory.exists()) {
            for (File file : directory.listFiles()) {
                // Only direct children are checked; subfolders are not searched.
                if (file.isDirectory()) continue;
                // A case-sensitive suffix match, so pass the dot with the extension.
                if (file.getName().endsWith(extension)) {
                    sList.add(file.getAbsolutePath());
                }
            }
        }
        return sList;
    }

    /**
     * copy an .xml file given by its full path; the target is a folder or a full .xml path
     */
    public static boolean copyFile(String inPathFile, String outPathFile)
    {
        boolean copied = false;
        ArrayList<String> inParts = new ArrayList<String>(Arrays.asList(inPathFile.split("/")));
        if (inParts.size() > 0) {
            // A source without ".xml" is not copied and false is returned.
            if (inPathFile.endsWith(".xml")) {
                // E.g. "/sdcard/a/1.xml" gives inFile "1.xml" and inPath "/sdcard/a/"; the empty
                // first part keeps the leading slash.
                String inFile = inParts.get((inParts.size()-1));
                inParts.remove((inParts.size()-1));
                String inPath = "";
                for (int i = 0; i < inParts.size(); i++) {
                    inPath = inPath + inParts.get(i) + "/";
                }

                String outFile = "";
                String outPath = outPathFile;
                // A ".xml" target is split the same way; otherwise it is a folder and outFile
                // stays empty, so the source name is kept.
                if (outPathFile.endsWith(".xml")) {
                    List<String> dParts = new ArrayList<String>(Arrays.asList(outPathFile.split("/")));
                    outFile = dParts.get(dParts.size()-1);
                    dParts.remove(dParts.size()-1);
                    outPath = "";
                    for (int i = 0; i < dParts.size(); i++) {
                        outPath = outPath + dParts.get(i) + "/";
                    }
                }
                else if (!outPathFile.endsWith("/")) {
                    outPath = outPath + "/";
                }

                copied = copyFile(inPath, inFile, outPath, outFile);
            }
        }
        return copied;
    }

    /**
     * copy file to other location and if necessary also change the file name
     * @param inPath
     * @param file
     * @param outPath
     * @param outFile
     * @return
     */
    public static boolean copyFile(String inPath, String file, String outPath, String outFile)
    {
        boolean copied = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            File path = new File(outPath);
            boolean success = false;
            // A failed mkdirs is only logged; opening the output then fails and false is returned.
            if (!path.exists()) {
                success = path.mkdirs();
                if (!success) Log.i("FileOps::copyFile", "Error");
            }

            // An empty outFile means the copy keeps the source name.
            if (outFile.isEmpty()) outFile = file;
            // Copying a file onto itself would truncate it when the output opens, so it returns
            // false. The check compares strings only.
            if (inPath.equals(outPath) && file.equals(outFile)) return copied;

            in = new FileInputStream(inPath + file);
            out = new FileOutputStream(outPath + outFile);

            byte[] buffer = new byte[1024];
            int read;
            // The last chunk can be shorter than the buffer, so only the read count is written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();

            copied = true;

        } catch (FileNotFoundException e) {
            Log.i("FileOps::copyFile", "Error");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.i("FileOps::copyFile", "Error");
            e2.printStackTrace();
        } finally {
            // Closes what a failure left open; closing twice does no harm.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        return copied;
    }

    /**
     * returns the lower case extension of a path or url, null if there is none
     */
    public static String getFileExt(String fileName)
    {
        String ext = null;
        String s = fileName;
        // A query part is cut first, e.g. "a.PNG?v=1" gives "png".
        if (s.indexOf("?") > -1) s = s.substring(0, s.indexOf("?"));
        // A trailing dot yields an empty extension, not null. A dot before the last '/' belongs
        // to a folder, so "a.b/c" has no extension.
        if (s.lastIndexOf(".") == -1 || s.lastIndexOf(".") < s.lastIndexOf("/")) return null; // no extension
        else ext = s.substring(s.lastIndexOf(".") + 1);

        // Text after '%' is dropped, e.g. "a.jpg%20x" gives "jpg".
        if (ext.indexOf("%") > -1) ext = ext.substring(0, ext.indexOf("%"));
        if (ext.indexOf("/") > -1) ext = ext.substring(0, ext.indexOf("/"));

        return ext.toLowerCase();
    }

}
