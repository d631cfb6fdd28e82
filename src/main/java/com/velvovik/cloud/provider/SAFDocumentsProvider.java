/*
 * Publishes the cloud account to the system document picker as a chain of folders: the root, an
 * enterprise folder, each enterprise, its libraries (mounts), then paths inside a library.
 * Navigation state lives in fields shared between calls: mEntIDs from the last enterprise listing,
 * and mLastEntId, mMountId and mFileItem2List from the last folder listing, which queryDocument,
 * openDocument and openDocumentThumbnail search by full path. A folder listing first returns rows
 * cached in the local database, marks the cursor as loading and asks FileLoader to fetch from the
 * server. The loader's callbacks notify a refresh URI so watching clients query again, and the
 * mIsLoading and mNeedsRefresh flags decide what that second query returns. Opening a file
 * downloads it into a cache and copies it to a library path before a descriptor is returned.
 */
package com.velvovik.cloud.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.cursor.DocumentCursor;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.file.FileMover;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.progress.FileLoader;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.exception.DownloadException;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.net.HttpUtils;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the loader callback so that server loads started from queryChildDocuments report back
 * to this instance.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SAFDocumentsProvider extends DocumentsProvider implements FileLoader.LoadCallback {

    private static final String PATH_ROOT = "gokuaicloud";
    private static final String TAG = "SAFDocumentsProvider";

    private static final String[] ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID, 
			Root.COLUMN_DOCUMENT_ID, 
			Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE, 
			Root.COLUMN_ICON
    };

    /**
     * addRow calls below must give values in exactly this order: id, display name, MIME type,
     * flags, size, last modified in milliseconds, summary, icon resource.
     */
    private static final String[] DOCUMENT_PROJECTION = new String[]{
    		Document.COLUMN_DOCUMENT_ID, 
    		Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, 
            Document.COLUMN_FLAGS, 
            Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED, 
            Document.COLUMN_SUMMARY,
            Document.COLUMN_ICON
    };

    /**
     * Enterprise id last opened in queryChildDocuments; the access checks treat a value of zero or
     * less differently from a positive one.
     */
    private int mLastEntId;
    /**
     * Items of the most recent folder listing; document lookups by full path only find items from
     * that listing.
     */
    private ArrayList<FileItem2> mFileItem2List;
    /**
     * Ids from the last enterprise listing, as strings; until that listing has run, child queries
     * for anything but the enterprise folder return null.
     */
    private ArrayList<String> mEntIDs;
    /**
     * Mount of the current library, taken from the first cached item in loadFolder.
     */
    private int mMountId;
    /**
     * Set by an empty or failed server load so the next child query returns an empty cursor once.
     */
    private boolean mNeedsRefresh = false;
    /**
     * Result of the latest access check; addDocumentRows applies it to every row of a listing.
     */
    private boolean mHasAccess = false;
    /**
     * True between starting a server load and the re-query that follows its notification.
     */
    private boolean mIsLoading = false;
    /**
     * Path of the refresh URI the loading cursor watches; the callbacks notify the same URI.
     */
    private String mRefreshPath = null;
    private Context appContext;
    /**
     * Properties of the mount last checked, overwritten by each access check.
     */
    private Permissions perm;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(ROOT_PROJECTION);
        // With no bound account the cursor stays empty, so no root is offered.
        if (!VelvovikConfig.hasAccount(getContext())) {
            return result;
        }

        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, PATH_ROOT);
        row.add(Root.COLUMN_DOCUMENT_ID, PATH_ROOT);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name));
        row.add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY);
        row.add(Root.COLUMN_ICON, R.drawable.icon);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        // queryChildDocuments and the loader callbacks read appContext, which is assigned only
        // here, so they rely on queryDocument having run first.
        appContext = getContext().getApplicationContext();
        
        ArrayList<EnterpriseInfo> entDataList = MountDataBaseManager.getInstance().queryEnts(true);


        MatrixCursor res = new MatrixCursor(DOCUMENT_PROJECTION);
        AppLog.logWarn("SAFDocumentsProvider","queryDocument isAccountBind:" + VelvovikConfig.hasAccount(getContext()));
        AppLog.logWarn("SAFDocumentsProvider", "queryDocument s:" + documentId);
        AppLog.logWarn("SAFDocumentsProvider","filesFromDataBase:" + mFileItem2List);
        AppLog.logWarn("SAFDocumentsProvider","entDataList size:" + entDataList.size());
        if (VelvovikConfig.hasAccount(getContext())) {
            if (documentId.equals(PATH_ROOT)){
            	// The root's single child is the enterprise folder, titled with the first
            	// enterprise, so the enterprise list must not be empty here.
            	EnterpriseInfo ent = entDataList.get(0); 
                final MatrixCursor.RowBuilder getRow = res.newRow();
                getRow.add(Document.COLUMN_DOCUMENT_ID, "enterprise");
                getRow.add(Document.COLUMN_DISPLAY_NAME, ent.getEntName());
                getRow.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                getRow.add(Document.COLUMN_SIZE, ent.getTimeStamp());
                getRow.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE);
                return res;
            } else if (mFileItem2List != null) {
               // Any other id is looked up only in the last listing; no match yields an empty
               // cursor.
               int size = mFileItem2List.size();
                for (int i = 0; i < size; i++){
                    final FileItem2 item = mFileItem2List.get(i);
                    if (item.getFullPath().equals(documentId)) {
                        // The result is also kept in mHasAccess; without read rights the cursor
                        // comes back empty.
                        mHasAccess = canAccessDocument(item);
                        if (!mHasAccess) {
                            return res;
                        }

                        String mimeType = item.getDirFlag() == 1 ? Document.MIME_TYPE_DIR : getMimeType(item.getFileName());
                        // getLastDateline is multiplied to milliseconds, as COLUMN_LAST_MODIFIED
                        // expects.
                        res.addRow(new Object[]{
                                item.getFullPath(), 
                                item.getFileName(), 
                                mimeType, 
                                Document.FLAG_SUPPORTS_WRITE, 
                                item.getFileSize(), 
                                item.getLastDateline() * 1000L, 
                                null, 
                                null}
                        );
                        return res;
                    }
                }
            }
        }
        return res;
    }
    
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        DocumentCursor cursor = new DocumentCursor(DOCUMENT_PROJECTION);
       
        // Listing the enterprise folder rebuilds mEntIDs, which the branches below use to tell
        // enterprise ids from library ids and paths.
        if(parentDocumentId.equals("enterprise")){
        	ArrayList<EnterpriseInfo> entList = MountDataBaseManager.getInstance().queryEnts(true);
            int entListSize = entList.size();
            mEntIDs = new ArrayList<String>();
            for (int i = 0; i < entListSize; i++)
            {
            	EnterpriseInfo ent = entList.get(i);
            	int entID = ent.getEntId();
            	mEntIDs.add(entID+"");
            	cursor.addRow(new Object[]
                        { 
                              entID, 
			                  ent.getEntName(), 
			                  Document.MIME_TYPE_DIR, 
			                  Document.FLAG_SUPPORTS_WRITE, 
			                  ent.getTimeStamp(), 
                              null, 
                              null,
                              R.drawable.ic_saf_default_ent
                        });       
            }
            return cursor;
        }else if (mEntIDs != null && mEntIDs.contains(parentDocumentId)){
            // Opening an enterprise remembers its id and lists its libraries.
            mLastEntId = Integer.valueOf(parentDocumentId);
            addMountRows(parentDocumentId, cursor);
            return cursor;
        }else if (mEntIDs != null && !mEntIDs.contains(parentDocumentId) 
        		&&!parentDocumentId.equals("enterprise")
        		){
                // a library root: show cached files, then reload them from the server
                if (!(parentDocumentId.endsWith("/")) && Integer.valueOf(parentDocumentId).intValue() != mLastEntId){
                    // A numeric id other than mLastEntId is read as a library (mount) id; a
                    // numeric id equal to mLastEntId is taken as the enterprise, both here and in
                    // the last branch.
                    mFileItem2List = FileDataBaseManager.getInstance().getFilesByParent("", Integer.valueOf(parentDocumentId).intValue(), true);
                    // After an empty or failed load the re-query returns no rows and clears the
                    // flag, but mIsLoading stays set, so the following query shows cached rows
                    // without starting a new load.
                    if (mNeedsRefresh){
                        mNeedsRefresh = false;
                        return cursor;
                    }
                    // This is the re-query after the loader's notification: rows are read from the
                    // database again and listed, and no new load starts.
                    if (mIsLoading){ 
                        loadFolder(parentDocumentId, cursor);
                        mIsLoading = false;
                    }else{ 
                        // First query: cached rows are shown at once if there are any, the cursor
                        // is marked loading, and a server load for the library root starts.
                        if (mFileItem2List.size() > 0){
                            loadFolder(parentDocumentId, cursor);
                        }
                        cursor.setLoading(true);
                        // The parsed value normalises the id, e.g. 007 becomes 7; the callbacks
                        // notify this same URI.
                        mRefreshPath = ""+Integer.valueOf(parentDocumentId);
                        cursor.setNotificationUri(appContext.getContentResolver(),
                                DocumentsContract.buildDocumentUri("refresh_list", mRefreshPath));
                        FileLoader.getInstance().loadChildren(appContext, "", Integer.valueOf(parentDocumentId).intValue(), 0, this);
                        mIsLoading = true;
                    }
                    return cursor;
                } else if (parentDocumentId.contains("/")){ 
                    // a folder inside a library
                    mHasAccess = canAccessFolder(parentDocumentId);
                    // canAccessFolder looked the folder up in the previous listing, falling back
                    // to its first item; its result also decides the flags of every row added
                    // below.
                    if (!mHasAccess){
                        cursor.setErrorMessage(appContext.getString(R.string.no_right_to_view_this_folder));
                        return cursor;
                    }

                    // Cached files under this path for the current mount; mMountId must already be
                    // set by an earlier library listing.
                    mFileItem2List = FileDataBaseManager.getInstance().getFilesFromPath(parentDocumentId, mMountId, true);
                    if (mNeedsRefresh) {
                        mNeedsRefresh = false;
                        return cursor;
                    }

                    // Same flag sequence as the library-root branch, with rows added directly
                    // instead of through loadFolder.
                    if (mIsLoading){
                        if (mFileItem2List.size() > 0){
                            addDocumentRows(cursor, mFileItem2List.size());
                        }
                        mIsLoading = false;
                    }else{
                        if (mFileItem2List.size() > 0){
                            addDocumentRows(cursor, mFileItem2List.size());
                        }

                        cursor.setLoading(true);
                        mRefreshPath = parentDocumentId;
                        cursor.setNotificationUri(appContext.getContentResolver(),
                                DocumentsContract.buildDocumentUri("refresh_list", mRefreshPath));
                        FileLoader.getInstance().loadChildren(appContext, parentDocumentId, mMountId, 0, this);
                        mIsLoading = true;
                    }

                    return cursor;
                } else if (Integer.valueOf(parentDocumentId).intValue() == mLastEntId)
                {
                    addMountRows(parentDocumentId, cursor);
                    return cursor;
                }
            }
        // Reached only while mEntIDs is null, that is before the enterprise folder has been
        // listed.
        return null;
    }

    /**
     * Finds documentId in the last listing, falling back to its first item when absent; a
     * directory passes when mLastEntId is not positive, the item carries no permission, or both
     * the item and its mount grant some file right, while a file goes through canAccessDocument.
     * Also overwrites perm.
     */
    private boolean canAccessFolder(String documentId) {
        int size = mFileItem2List.size();
        FileItem2 item = new FileItem2();
        if (size > 0) {
            item = mFileItem2List.get(0);
            for (int i = 0; i < size; i++) {
                if (mFileItem2List.get(i).getFullPath().equals(documentId)) {
                    item = mFileItem2List.get(i);
                    break;
                }
            }
        }
        // The mount comes from the item itself here, whereas canAccessDocument looks it up by
        // mMountId.
        LibraryMember lm = item.getMountInfo();
        Permissions per = item.getPermission();

        boolean hasAccess = false;
        perm = lm.getProperties();
        if (item.getDirFlag() == 1) {
        	
            if ((mLastEntId <= 0)
                    || (per == null)
                    || (per.hasAnyFileRight()
                    && (perm.hasAnyFileRight())
                    )) {
                hasAccess = true;
            }
        }
        else {
            hasAccess = canAccessDocument(item);
        }

        return hasAccess;
    }

    /**
     * Under a positive mLastEntId an item-level permission decides read access; otherwise, or when
     * the item has none, the read right of mount mMountId decides.
     */
    private boolean canAccessDocument(FileItem2 item) {
        MountDataBaseManager dbHelper = MountDataBaseManager.getInstance();
        LibraryMember lm = dbHelper.getMountById(mMountId);

        perm = lm.getProperties();

        Permissions per = item.getPermission();

        boolean hasAccess = false;
        if (mLastEntId > 0 && per != null){
        	hasAccess = per.getFileRead();
        } else {
        	hasAccess = perm.getFileRead();
        }
        return hasAccess;
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String documentId, Point point, CancellationSignal cancellationSignal) throws FileNotFoundException {
        // An id not found in the last listing leaves this empty FileItem2 to be checked and used.
        FileItem2 fi = new FileItem2();

        int size = mFileItem2List.size();

        for (int i = 0; i < size; i++){
            FileItem2 item = mFileItem2List.get(i);

            if (item.getFullPath().equals(documentId)){
                fi = item;
                break;
            }
        }

        if (!canAccessDocument(fi)) {
            throw new FileNotFoundException(documentId);
        }

        // Thumbnails are cached under a path derived from the item's download URL and fetched only
        // when that file is absent; if the download fails, ParcelFileDescriptor.open throws
        // FileNotFoundException.
        String cacheFilePath = ImageLoader.getCacheFilePath(getContext(), fi.getDownloadUrl());
        File file = new File(cacheFilePath);

        if (!file.exists())
        {
            downloadFile(fi.getDownloadUrl(), cacheFilePath);
        }

        ParcelFileDescriptor pFile = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Length -1 exposes the file from offset 0 to its end.
        return new AssetFileDescriptor(pFile, 0L, -1L);
    }

    private void addMountRows(String entId, DocumentCursor cursor)
    {
        // The grouping maps an enterprise id to its mounts; each becomes a folder row whose id is
        // the mount id, later read back as a library id.
        ArrayList mountList = (ArrayList) MountDataBaseManager.getInstance().getMountsGroupedByEnt()
                .get(Integer.valueOf(entId).intValue());

        int size = mountList.size();
        for (int i = 0; i < size; i++) {
            LibraryMember lm = (LibraryMember) mountList.get(i);

            cursor.addRow(new Object[]
                    {
                            lm.getMountId(), 
                            lm.getLibraryName(), 
                            Document.MIME_TYPE_DIR, 
                            Document.FLAG_SUPPORTS_WRITE, 
                            lm.getSizeOrgUse(), 
                            null, 
                            null,
                            R.drawable.ic_saf_default_mount
                    });
        }
    }

    private void loadFolder(String parentId, DocumentCursor cursor) {
        // parentId is a mount id; the cached root items of that mount replace mFileItem2List, and
        // the first one supplies mMountId.
        mFileItem2List = FileDataBaseManager.getInstance().getFilesByParent("", Integer.valueOf(parentId).intValue(), true);
        int size = mFileItem2List.size();
        if (size != 0)
        {
            mMountId = mFileItem2List.get(0).getMountId();
        }

        // Unless some item's full path equals the mount id, this check uses the first cached item.
        mHasAccess = canAccessFolder(parentId);

        addDocumentRows(cursor, size);
    }

      /**
       * Writes the first fileNum items of mFileItem2List as rows; mHasAccess, from the latest
       * check, applies to all of them.
       */
      private void addDocumentRows(DocumentCursor cursor, int fileNum)
      {
          for (int i = 0; i < fileNum; i++){
              FileItem2 item = mFileItem2List.get(i);
        	  String mimeType;
              if(item.getDirFlag() != 1){
            	  mimeType = getMimeType(item.getFileName());
              }else{
            	  mimeType = Document.MIME_TYPE_DIR;
              } 
              
              // Images other than Photoshop types get thumbnail support only when access is
              // granted; without access every row carries the no-access summary instead.
              if ((mimeType.startsWith("image/") && !mimeType.contains("photoshop"))) {
            	  if (!mHasAccess) {
            		  cursor.addRow(new Object[]{
                              item.getFullPath(), 
            				  item.getFileName(), 
            				  mimeType,
                              Document.FLAG_SUPPORTS_WRITE, 
                              item.getFileSize(), 
                              item.getLastDateline() * 1000L, 
                              appContext.getString(R.string.saf_file_no_access),
                              R.drawable.ic_image
            		  	});
            	  } else {
            		  cursor.addRow(new Object[]{
                              item.getFullPath(), 
            				  item.getFileName(), 
            				  mimeType,
                              Document.FLAG_SUPPORTS_THUMBNAIL | Document.FLAG_SUPPORTS_WRITE, 
                              item.getFileSize(), 
                              item.getLastDateline() * 1000L, 
                              null,
                              R.drawable.ic_image
            		   });
            	  }
                  
              }else{
            	  if(mimeType.equals(Document.MIME_TYPE_DIR)){
            		  if (!mHasAccess) {
            			  cursor.addRow(new Object[]{
                                  item.getFullPath(), 
	            				  item.getFileName(), 
	            				  mimeType, 
	                              Document.FLAG_SUPPORTS_WRITE, 
	                              item.getFileSize(), 
	                              item.getLastDateline() * 1000L, 
	                              appContext.getString(R.string.saf_file_no_access),
	                              R.drawable.yk_ic_dir
            			  });
            		  } else {
            			  cursor.addRow(new Object[]{
                                  item.getFullPath(), 
	            				  item.getFileName(), 
	            				  mimeType, 
	                              Document.FLAG_SUPPORTS_WRITE, 
	                              item.getFileSize(), 
	                              item.getLastDateline() * 1000L,
	                              null,
	                              R.drawable.yk_ic_dir
	            			 });
            		  }
            		  
            	  }else{
            		  // Non-image files take an icon chosen from the file name.
            		  int resid = FileTypeUtils.getIconResource(appContext, item.getFileName());
            		  if (!mHasAccess) {
            			  cursor.addRow(new Object[]{
                                  item.getFullPath(), 
	            				  item.getFileName(), 
	            				  mimeType, 
	                              Document.FLAG_SUPPORTS_WRITE, 
	                              item.getFileSize(), 
	                              item.getLastDateline() * 1000L, 
	                              appContext.getString(R.string.saf_file_no_access),
	                              resid
	            			 });
            		  } else {
            			  cursor.addRow(new Object[]{
                                  item.getFullPath(), 
	            				  item.getFileName(), 
	            				  mimeType, 
	                              Document.FLAG_SUPPORTS_WRITE, 
	                              item.getFileSize(), 
	                              item.getLastDateline() * 1000L, 
	                              null,
	                              resid
            			  });
            		  }
            	  
            	  }
            
              }
          }
      }

    /**
     * Maps the text after the last dot, lowercased, through the platform MIME table: Photo.JPG
     * gives jpg and image/jpeg, and a name without a dot or with an unknown extension gives
     * application/octet-stream.
     */
    private String getMimeType(String fileName) {

        int position = fileName.lastIndexOf(".");

        if (position >= 0) {
            String ext = fileName.substring(position + 1).toLowerCase();

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            if (mimeType != null)
            {
                return mimeType;
            }
        }

        return "application/octet-stream";
    }
    
	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode,
			CancellationSignal signal) throws FileNotFoundException {
		// The document is looked up in the last listing, as the thumbnail path does.
		int size = mFileItem2List.size();
        FileItem2 fi = new FileItem2();
        for (int i = 0; i < size; i++){
            FileItem2 item = mFileItem2List.get(i);
            if (item.getFullPath().equals(documentId)){
                fi = item;
                break;
            }
        }
        // For a file path this finds the same item and ends in canAccessDocument; denial returns
        // null rather than throwing.
        if (!canAccessFolder(documentId)) {
       	 return null;
        }
        // The file is fetched by content hash into a per-hash cache folder from the first URL
        // returned, and not fetched when no URL comes back; it is then copied to the library path.
        String[] downloadUrls = CloudApi.getInstance().getUrlsByFileHash(fi.getMountId(),fi.getFileHash(),"");
        if(downloadUrls.length != 0)
        {
            String subdir = VelvovikConfig.getCacheSubdir(fi.getFileHash());
        	downloadFileWithTemp(downloadUrls[0], subdir);
        }
        String filePath = VelvovikConfig.getLibraryFilePath(fi.getFileHash(), fi.getFileName());
        try
        {
       	 // Copy failures surface as FileNotFoundException, the only checked exception openDocument
       	 // declares.
       	 CloudUtils.copyFromCache(filePath, fi.getFileHash(), fi.getFileSize());
        }catch (DownloadException de){
       	 AppLog.logError(TAG,"copy open temp exception:"+ de.getMessage());
       	 throw new FileNotFoundException(de.getMessage());
        }
        File file = new File(filePath);
        
        // Any mode containing w, such as w, rw or wt, opens read-write; r opens read-only.
        boolean isWrite = (mode.indexOf('w') != -1);
        if (isWrite) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } else {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

	}
	/**
	 * Streams url into path with a blocking call; a non-success status writes nothing, while a
	 * failed copy or an I/O error deletes what was written.
	 */
	protected void downloadFile(String url , String path ){


        File file = new File(path);

        // Parent folders are created first so the copy can open the file.
        if (!file.exists() && !file.getParentFile().isDirectory()){

            file.getParentFile().mkdirs();
        }

        OkHttpClient mOkHttpClient = HttpUtils.createDefaultClient();
        Request request = new Request.Builder().url(url).build();
        try
        {
            Response response = mOkHttpClient.newCall(request).execute();
            try
            {
                if (!response.isSuccessful())
                {
                    AppLog.logError("SAFDocumentsProvider", "downloadByUrl:" + response.code());
                    return;
                }
                // A failed copy leaves no partial file.
                if (!FileTypeUtils.copyToFile(response.body().byteStream(), file))
                {
                    file.delete();
                }
            }
            finally
            {
                // The body is closed on every path out of the inner block.
                response.body().close();
            }
        }
        catch (IOException e)
        {
            AppLog.logError("SAFDocumentsProvider", "downloadByUrl:" + e.getMessage());
            file.delete();
        }

    }
	/**
	 * Writes to path plus _temp, and path is written only by the final move, which runs after a
	 * complete copy; on any failure the method returns early and leaves the temp file as it is.
	 */
	protected void downloadFileWithTemp(String url , String path ){
        String tmpPath = path + "_temp";
        File file = new File(tmpPath);
        if (!file.exists() && !file.getParentFile().isDirectory()){
            file.getParentFile().mkdirs();
        }

        OkHttpClient mOkHttpClient = HttpUtils.createDefaultClient();
        Request request = new Request.Builder().url(url).build();
        try
        {
            Response response = mOkHttpClient.newCall(request).execute();
            try
            {
                if (!response.isSuccessful())
                {
                    AppLog.logError("SAFDocumentsProvider", "downloadByUrl:" + response.code());
                    return;
                }
                if (!FileTypeUtils.copyToFile(response.body().byteStream(), file))
                {
                    return;
                }
            }
            finally
            {
                response.body().close();
            }
        }catch (IOException e){
            AppLog.logError("SAFDocumentsProvider", "downloadByUrl:" + e.getMessage());
            return;
        }
        FileMover.getInstance().move(new File(tmpPath), new File(path));
        TextFormatter.deleteFile(tmpPath);
    }

	/**
	 * Every completed load notifies the refresh URI; an empty result also sets mNeedsRefresh, so
	 * that re-query returns an empty cursor.
	 */
	@Override
	public void onList(ArrayList<FileItem2> fileItem2List,
			String documentFullPath, int fileId) {
        if (fileItem2List.size() == 0) { 
            mNeedsRefresh = true;
            appContext.getContentResolver().notifyChange(DocumentsContract.buildDocumentUri("refresh_list", mRefreshPath), null);
        }
        else{
            appContext.getContentResolver().notifyChange(DocumentsContract.buildDocumentUri("refresh_list", mRefreshPath), null);
        }
	}

	@Override
	public void onItems(ArrayList<FileItem2> fileItem2List) {
		
	}

	/**
	 * Errors and lack of network are handled like an empty result: the watching cursor is
	 * re-queried and gets no rows.
	 */
	@Override
	public void onError(int errorCode, String errorMessage) {
		mNeedsRefresh = true;
        appContext.getContentResolver().notifyChange(DocumentsContract.buildDocumentUri("refresh_list", mRefreshPath), null);
	}

	@Override
	public void onNetworkUnavailable() {
		mNeedsRefresh = true;
        appContext.getContentResolver().notifyChange(DocumentsContract.buildDocumentUri("refresh_list", mRefreshPath), null);
	}

	@Override
	public void onTimeout() {
		
	}
}
