package com.kontakt.sdk.core.interfaces.model;

import com.kontakt.sdk.core.ContentCategory;
import com.kontakt.sdk.core.http.FileData;

public interface IContentAction<D extends IDevice> extends IAction<D> {

    int getContentLength();

    String getContentType();

    String getContentUrl();

    ContentCategory getContentCategory();

    FileData getFileData();
}
