package excel.download;

/**
 * What DownloadFile hands back: the caller's callBack, the server zip url, the extracted
 * folder (wrapped in ExtractedDirectoryPath) and the manifest text.
 */
public class DownloadResult {

    private String callBack = "";
    private String serverZipFilePath = "";
    private String path = "";
    private String xmlData = "";

    public String getCallBack() {
        return callBack;
    }

    public void setCallBack(String callBack) {
        this.callBack = callBack;
    }

    public String getServerZipFilePath() {
        return serverZipFilePath;
    }

    public void setServerZipFilePath(String serverZipFilePath) {
        this.serverZipFilePath = serverZipFilePath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getXmlData() {
        return xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }
}
