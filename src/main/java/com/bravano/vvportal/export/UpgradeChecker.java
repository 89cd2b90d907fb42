/*
 * Clears stored book data once for installs whose version is below 2.17.0. A holder class creates
 * the single instance on the first getInstance call. checkUpgrade compares versions on the calling
 * thread, and the cleanup runs on cachedExecutor, so it may still be running after the method
 * returns.
 */
package com.bravano.vvportal.export;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Version;

/**
 * 升级检查器 — 按版本清理书籍数据
 */
public final class UpgradeChecker {

    // ── 单例 ───────────────────────────────────────────────────────────────────

    private UpgradeChecker() {}

    private static class InstanceHolder {
        private static final UpgradeChecker INSTANCE = new UpgradeChecker();
    }

    public static UpgradeChecker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // ── 公共方法 ───────────────────────────────────────────────────────────────

    /**
     * 检查版本，必要时清理书籍数据
     *
     * @param version 版本号
     */
    public void checkUpgrade(String version) {
        // The comparison uses Version.isLowerThan, so a version equal to 2.17.0 keeps its data.
        Version code = new Version(version);
        Version refVersion = new Version("2.17.0");
        if (code.isLowerThan(refVersion)) {
            clearBookshelfItems();
        }
    }

    // ── 私有方法 ───────────────────────────────────────────────────────────────

    /**
     * 清理书架中的书籍数据
     */
    private void clearBookshelfItems() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each id has its database data removed first, then its cache directory. An
                    // exception stops the loop, leaving later ids untouched, and is only logged.
                    for (Integer id : BookDao2.getInstance().getEpubBookIds()) {
                        BookDao2.getInstance().removeBookData(id);
                        StatFileHelper.removeCacheDirById(id.intValue());
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }
}
