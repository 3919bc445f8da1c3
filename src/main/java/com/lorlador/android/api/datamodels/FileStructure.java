package com.lorlador.android.api.datamodels;

/**
 * A drive item held by a list adapter as an object rather than a cursor row.
 */
public class FileStructure extends NewInfraFileMetaData {
}
