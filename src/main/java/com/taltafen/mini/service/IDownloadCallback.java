package com.taltafen.mini.service;

/**
 * Progress listener of a download task; UpdateManager passes none.
 */
public interface IDownloadCallback {
}
