package excel.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes every regular file under sourceFolder into a single zip at destinationFile.
 */
public class ZipFile {

    private String sourceFolder;
    private String destinationFile;

    List<String> fileList;

    ZipFile(String sourceFolder,String destinationFile){

        this.sourceFolder=sourceFolder;
        this.destinationFile=destinationFile;

        fileList = new ArrayList<>();
    }

    public static void main(String[] args) {

        String excelRoot = "/data/data/com.excelmCorp";
        String destinationFile = excelRoot+"/ExcelDbPath/"+System.currentTimeMillis()+".zip";
        ZipFile appZip = new ZipFile(excelRoot,destinationFile );
        appZip.zipIt();
    }

    public String zipIt(){

        String source = sourceFolder;
        // list the files before the archive is created so it is not added to itself
        generateFileList(new File(source));
        // One 1 KB buffer is reused for every file copied into the archive.
        byte[] buffer = new byte[1024];

        try{
            FileOutputStream fos = new FileOutputStream(destinationFile);
            ZipOutputStream zos = new ZipOutputStream(fos);

            System.out.println("Output to Zip : " + destinationFile);

            System.out.println("File List = " + fileList);
            for(String file : this.fileList){

                System.out.println("File Added : " + file);
                // The entry name repeats the full source path, so extracting the archive recreates
                // the whole directory chain rather than just the relative paths.
                ZipEntry ze= new ZipEntry(source + File.separator+ file);
                zos.putNextEntry(ze);

                FileInputStream in = new FileInputStream(source + File.separator+ file);

                int len;
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }

                in.close();
                zos.closeEntry();
            }

            zos.close();

            System.out.println("Folder successfully compressed");

        }catch(IOException ex){
            ex.printStackTrace();
        }
        // The path is returned whether or not writing succeeded; an IOException is only printed.
        return destinationFile;
    }

    public void generateFileList(File node){

        //add file only
        if(node.isFile()){
            fileList.add(generateZipEntry(node.toString()));
        }

        if(node.isDirectory()){
            String[] subNote = node.list();
            for(String filename : subNote){
                generateFileList(new File(node, filename));
            }
        }
    }

    private String generateZipEntry(String file){
        // Strips the source prefix plus one separator, so source "/s" and file "/s/db/a.db" give
        // "db/a.db". sourceFolder must not end in a separator, or the first character of each
        // relative path is lost.
        return file.substring(sourceFolder.length()+1, file.length());
    }
}
