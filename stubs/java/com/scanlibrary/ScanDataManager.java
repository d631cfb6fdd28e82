/*
 * Stand-in for scanlibrary (com.scanlibrary): the process-wide state of a scan session (its
 * folders, file names and documents). Written for this project from its callers; only the members
 * the app uses.
 */
package com.scanlibrary;

import com.scanlibrary.model.ScannedDocument;

import java.util.ArrayList;
import java.util.List;

public class ScanDataManager {

    private static ScanDataManager instance;

    private String rootPath;
    private String scanImagePath;
    private String cropPath;
    private String originPath;
    private List<String> scanFileNames;
    private boolean fromGallery;
    private ScannedDocument currentDocument;
    private final List<ScannedDocument> documents = new ArrayList<>();

    private ScanDataManager() {
    }

    public static synchronized ScanDataManager getInstance() {
        if (instance == null) {
            instance = new ScanDataManager();
        }
        return instance;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setScanImagePath(String scanImagePath) {
        this.scanImagePath = scanImagePath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }

    public String getCropPath() {
        return cropPath;
    }

    public void setOriginPath(String originPath) {
        this.originPath = originPath;
    }

    public void setScanFileNames(List<String> scanFileNames) {
        this.scanFileNames = scanFileNames;
    }

    public void setFromGallery(boolean fromGallery) {
        this.fromGallery = fromGallery;
    }

    /**
     * The folder the kept pages go to: pdf/ under the scan image folder.
     */
    public String getPdfFolder() {
        return scanImagePath == null ? null : scanImagePath + "/pdf";
    }

    public ScannedDocument getCurrentDocument() {
        return currentDocument;
    }

    public void setCurrentDocument(ScannedDocument document) {
        currentDocument = document;
    }

    public void addDocument(ScannedDocument document) {
        documents.add(document);
    }

    public void removeDocument(ScannedDocument document) {
        documents.remove(document);
    }

    /** Forgets the whole session: paths, file names, documents. */
    public void clear() {
        rootPath = null;
        scanImagePath = null;
        cropPath = null;
        originPath = null;
        scanFileNames = null;
        fromGallery = false;
        currentDocument = null;
        documents.clear();
    }
}
