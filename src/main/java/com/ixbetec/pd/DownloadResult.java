package com.ixbetec.pd;

/**
 * A finished download: the local path of the downloaded file.
 */
final class DownloadResult {
    final String path;

    DownloadResult(String path) {
        this.path = path;
    }
}
