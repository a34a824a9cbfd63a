/*
 * Stores the app's publications, issues, pages, thumbnails, tables of contents, articles with
 * their categories, paragraphs and images, and error logs in one SQLite database through OrmLite.
 * The helper creates the schema on first install and upgrades it step by step from older versions.
 * Callers get each table's DAO through a getter that builds it once and then caches it. Insert,
 * query and delete helpers sit on top of those DAOs, and the delete helpers remove child rows
 * (thumbs, pages, paragraphs, images) before their parents. Most read helpers throw SQLException,
 * while most delete helpers log the failure and return.
 */
package com.zalnevia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.TDate;
import com.zalnevia.database.entities.DArticle;
import com.zalnevia.database.entities.DArticleCategory;
import com.zalnevia.database.entities.DArticleImage;
import com.zalnevia.database.entities.DArticleParagraph;
import com.zalnevia.database.entities.DErrorLog;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.database.entities.DThumb;
import com.zalnevia.database.entities.DToc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * OrmLite helper that owns the connection and the per-entity DAO caches; onCreate and onUpgrade
 * are called by the framework when the database file is opened.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getName();
    private static final String DATABASE_NAME = "delo.db";
    /**
     * Must stay in step with onUpgrade: raising it needs a matching case there, or existing
     * installs keep their old schema.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Kept so that an upgrade step can reach the application object.
     */
    private final Context mContext;

    /**
     * Each DAO field below starts null and is filled on the first call to its getter.
     */
    private Dao<DErrorLog, Integer> mErrorLogDao;
    private Dao<DArticleCategory, Integer> mArticleCategoryDao;
    private Dao<DArticle, Integer> mArticleDao;
    private Dao<DArticleParagraph, Integer> mArticleParagraphDao;
    private Dao<DArticleImage, Integer> mArticleImageDao;
    private Dao<DToc, Integer> mTocDao;
    private Dao<DPublication, Integer> mPublicationDao;
    private Dao<DIssue, Integer> mIssueDao;
    private Dao<DPage, Integer> mPageDao;
    private Dao<DThumb, Integer> mThumbDao;

    public DatabaseHelper(Context context) {
        // The null cursor factory selects the default one, and the raw ormlite_config resource is
        // handed to OrmLite so it reads table configuration from that file.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // Publications are created first and error logs last; if one createTable throws, the
            // catch ends the method and every table after it is left uncreated.
            TableUtils.createTable(connectionSource, DPublication.class);
            TableUtils.createTable(connectionSource, DIssue.class);
            TableUtils.createTable(connectionSource, DPage.class);
            TableUtils.createTable(connectionSource, DThumb.class);
            TableUtils.createTable(connectionSource, DToc.class);
            TableUtils.createTable(connectionSource, DArticle.class);
            TableUtils.createTable(connectionSource, DArticleCategory.class);
            TableUtils.createTable(connectionSource, DArticleParagraph.class);
            TableUtils.createTable(connectionSource, DArticleImage.class);
            TableUtils.createTable(connectionSource, DErrorLog.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create databases", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource conn, int oldVersion, int newVersion) {
        // The switch starts at the installed version and falls through, so each step from there up
        // to the current version runs once, in order. For example, oldVersion 1 runs the version 2
        // step and then the version 3 step, oldVersion 2 runs only the version 3 step, and any
        // other value changes nothing.
        switch (oldVersion) {
            case 1:
                UpgradeToVersion2(db, conn);
                // fall through so that later upgrade steps are applied as well
            case 2:
                UpgradeToVersion3(db, conn);
                break;
            default:
                break;
        }
    }

    /**
     * Drops the category, article and issue tables, then recreates only the issue table and adds
     * the toc table if it is missing. Category and article come back only through
     * UpgradeToVersion3, which the fall-through in onUpgrade always runs next.
     */
    private void UpgradeToVersion2(SQLiteDatabase db, ConnectionSource conn) {
        try {
            TableUtils.dropTable(conn, DArticleCategory.class, true);
            TableUtils.dropTable(conn, DArticle.class, true);
            TableUtils.dropTable(conn, DIssue.class, true);
            TableUtils.createTable(conn, DIssue.class);
            TableUtils.createTableIfNotExists(conn, DToc.class);
            ((ZalneviaApplication) mContext.getApplicationContext()).deleteAllContent();
        } catch (Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create \"ErrorLog\" table", e);
            e.printStackTrace();
        }
    }

    private void UpgradeToVersion3(SQLiteDatabase db, ConnectionSource conn) {
        try {
            // createTableIfNotExists lets this step run both after UpgradeToVersion2 has dropped
            // these tables and on a version 2 database where they still exist.
            TableUtils.createTableIfNotExists(conn, DArticleCategory.class);
            TableUtils.createTableIfNotExists(conn, DArticle.class);
        } catch (Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create \"ErrorLog\" table", e);
            e.printStackTrace();
        }
    }

    /**
     * Lazy getter: the first call asks OrmLite for the DAO and later calls return the cached
     * instance. The getters below follow the same pattern.
     */
    public Dao<DErrorLog, Integer> getErrorLogDao() throws SQLException {
        if (mErrorLogDao == null) {
            mErrorLogDao = getDao(DErrorLog.class);
        }

        return mErrorLogDao;
    }

    public Dao<DArticle, Integer> getArticleDao() throws SQLException {
        if (mArticleDao == null) {
            mArticleDao = getDao(DArticle.class);
        }

        return mArticleDao;
    }

    public Dao<DToc, Integer> getTocDao() throws SQLException {
        if (mTocDao == null) {
            mTocDao = getDao(DToc.class);
        }

        return mTocDao;
    }

    public Dao<DArticleParagraph, Integer> getArticleParagraphDao() throws SQLException {
        if (mArticleParagraphDao == null) {
            mArticleParagraphDao = getDao(DArticleParagraph.class);
        }

        return mArticleParagraphDao;
    }

    public Dao<DArticleImage, Integer> getArticleImageDao() throws SQLException {
        if (mArticleImageDao == null) {
            mArticleImageDao = getDao(DArticleImage.class);
        }

        return mArticleImageDao;
    }

    public Dao<DArticleCategory, Integer> getArticleCategoryDao() throws SQLException {
        if (mArticleCategoryDao == null) {
            mArticleCategoryDao = getDao(DArticleCategory.class);
        }

        return mArticleCategoryDao;
    }

    public Dao<DPublication, Integer> getPublicationDao() throws SQLException {
        if (mPublicationDao == null) {
            mPublicationDao = getDao(DPublication.class);
        }

        return mPublicationDao;
    }

    public Dao<DIssue, Integer> getIssueDao() throws SQLException {
        if (mIssueDao == null) {
            mIssueDao = getDao(DIssue.class);
        }

        return mIssueDao;
    }

    public Dao<DPage, Integer> getPageDao() throws SQLException {
        if (mPageDao == null) {
            mPageDao = getDao(DPage.class);
        }

        return mPageDao;
    }

    public Dao<DThumb, Integer> getThumbDao() throws SQLException {
        if (mThumbDao == null) {
            mThumbDao = getDao(DThumb.class);
        }

        return mThumbDao;
    }

    /**
     * After the connection closes, the cached issue, publication, page and error-log DAOs are
     * cleared, so their getters call getDao again on next use.
     */
    @Override
    public void close() {
        super.close();

        mIssueDao = null;
        mPublicationDao = null;
        mPageDao = null;
        mErrorLogDao = null;
    }

    /**
     * Fire-and-forget logging: any exception from the insert, including a DAO lookup failure, is
     * dropped without a trace.
     */
    public void saveErrorLog(String msg) {
        try {
            insertErrorLog(new DErrorLog(msg));
        } catch (Exception e) {
        }
    }

    public void insertErrorLog(DErrorLog errorLog) throws SQLException {
        getErrorLogDao().create(errorLog);
    }

    public void deleteErrorLog(DErrorLog errorLog) throws SQLException {
        getErrorLogDao().delete(errorLog);
    }

    /**
     * Sorts by dt descending and loads the whole table before taking the first row, so the newest
     * entry comes back; an empty table gives null.
     */
    public DErrorLog getLastErrorLog() throws SQLException {
        Dao<DErrorLog, Integer> dao = getErrorLogDao();
        QueryBuilder<DErrorLog, Integer> query = dao.queryBuilder();
        query.orderBy("dt", false);
        List<DErrorLog> logs = dao.query(query.prepare());
        return (logs.size() == 0) ? null : logs.get(0);
    }

    public void insertToc(List<DToc> toc) throws SQLException {
        // A null or empty list is a no-op.
        if (toc == null || toc.size() == 0)
            return;

        Dao<DToc, Integer> tocDao = getTocDao();
        // Rows are created one at a time with no transaction, so a failure partway keeps the rows
        // already written and throws for the rest.
        for (DToc tc : toc) {
            tocDao.create(tc);
        }
    }

    /**
     * Matches on both the RSS category and the exact url; queryForFirst gives null when nothing
     * matches.
     */
    public DArticle getRssArticle(String url) throws SQLException {
        Dao<DArticle, Integer> dao = getArticleDao();
        QueryBuilder<DArticle, Integer> query = dao.queryBuilder();
        query.where().eq("category_id", DArticleCategory.getRssCategory()).and().eq("url", url);
        return dao.queryForFirst(query.prepare());
    }

    /**
     * Returns at most limit RSS articles, taking the ones with the smallest position values, in
     * ascending order.
     */
    public List<DArticle> getLastRssArticles(int limit) throws SQLException {
        Dao<DArticle, Integer> dao = getArticleDao();
        QueryBuilder<DArticle, Integer> query = dao.queryBuilder();
        query.where().eq("category_id", DArticleCategory.getRssCategory());
        query.limit((long) limit);
        query.orderBy("position", true);
        return dao.query(query.prepare());
    }

    /**
     * Rows for the issue, sorted by page number ascending; fetchArticleCtg has no effect on the
     * query.
     */
    public List<DToc> getToc(int issue_id, boolean fetchArticleCtg) throws SQLException {
        Dao<DToc, Integer> dao = getTocDao();
        QueryBuilder<DToc, Integer> query = dao.queryBuilder();
        query.where().eq("issue_id", issue_id);
        query.orderBy("page", true);
        return dao.query(query.prepare());
    }

    /**
     * For each article of the issue, its paragraphs and images are removed before the article row
     * itself; a failure stops the loop and leaves later articles in place.
     */
    public void deleteIssueArticles(DIssue issue) throws SQLException {
        Dao<DArticle, Integer> articleDao = getArticleDao();
        QueryBuilder<DArticle, Integer> query = articleDao.queryBuilder();
        // The DIssue object is passed directly, so OrmLite matches it on the foreign issue_id
        // column.
        query.where().eq("issue_id", issue);
        for (DArticle article : articleDao.query(query.prepare())) {
            deleteArticleParagraphs(article);
            deleteArticleImages(article);
            articleDao.delete(article);
        }
    }

    /**
     * Skips null and de-duplicates on the issue plus external id pair: a category that already
     * exists for that issue is not inserted again.
     */
    public void insertArticleCategory(DArticleCategory category) throws SQLException {
        if (category == null)
            return;

        if (getArticleCategory(category.getIssue(), category.getExternalId()) == null)
            getArticleCategoryDao().create(category);
    }

    /**
     * Returns the first category with this external id in the issue, or null.
     */
    public DArticleCategory getArticleCategory(DIssue issue, int id) throws SQLException {
        Dao<DArticleCategory, Integer> dao = getArticleCategoryDao();
        QueryBuilder<DArticleCategory, Integer> query = dao.queryBuilder();
        query.where().eq("external_id", id).and().eq("issue_id", issue);
        return dao.queryForFirst(query.prepare());
    }

    /**
     * All categories of the issue, sorted by position ascending.
     */
    public List<DArticleCategory> getArticleCategories(DIssue issue) throws SQLException {
        Dao<DArticleCategory, Integer> dao = getArticleCategoryDao();
        QueryBuilder<DArticleCategory, Integer> query = dao.queryBuilder();
        query.where().eq("issue_id", issue);
        query.orderBy("position", true);
        return dao.query(query.prepare());
    }

    /**
     * When the article carries a first-page image that has no id yet (0), that image is inserted
     * first, attached to a fresh DArticle, and the article's id is set to 0 before the article row
     * is created.
     */
    public void insertArticle(DArticle article) throws SQLException {
        DArticleImage fpImg = article.getFirstPageImage();
        if (fpImg != null && fpImg.getId() == 0) {
            DArticle dummyArticle = new DArticle();
            article.setId(0);
            fpImg.setArticle(dummyArticle);
            insertArticleImage(fpImg);
        }
        // Inserted as a new row; saveArticle is the path for updating an article that is already
        // stored.
        getArticleDao().create(article);
    }

    public void saveArticle(DArticle article) throws SQLException {
        getArticleDao().update(article);
    }

    public void insertArticleImage(DArticleImage image) throws SQLException {
        getArticleImageDao().create(image);
    }

    public void insertArticleParagraph(DArticleParagraph paragraph) throws SQLException {
        getArticleParagraphDao().create(paragraph);
    }

    /**
     * Images and paragraphs go first so that no child rows are left pointing at the deleted
     * article.
     */
    public void deleteArticle(DArticle article) throws SQLException {
        deleteArticleImages(article);
        deleteArticleParagraphs(article);
        Dao<DArticle, Integer> dao = getArticleDao();
        dao.delete(article);
    }

    /**
     * A single DELETE for every image whose article_id is this article.
     */
    public void deleteArticleImages(DArticle article) throws SQLException {
        Dao<DArticleImage, Integer> dao = getArticleImageDao();
        DeleteBuilder<DArticleImage, Integer> query = dao.deleteBuilder();
        query.where().eq("article_id", article);
        dao.delete(query.prepare());
    }

    public void deleteArticleParagraphs(DArticle article) throws SQLException {
        Dao<DArticleParagraph, Integer> dao = getArticleParagraphDao();
        DeleteBuilder<DArticleParagraph, Integer> query = dao.deleteBuilder();
        query.where().eq("article_id", article);
        dao.delete(query.prepare());
    }

    /**
     * Loads the paragraphs of all given articles in one query and groups them by article id.
     * Sorting by article_id then position puts each article's paragraphs next to each other and in
     * order, so one pass can cut the groups. For example, rows with article ids 5, 5, 7 give {5:
     * [first, second], 7: [third]}. Articles without paragraphs get no entry, and no rows at all
     * give an empty array.
     */
    public SparseArray<List<DArticleParagraph>> getArticlesParagraphs(List<DArticle> articles) throws SQLException {
        Dao<DArticleParagraph, Integer> dao = getArticleParagraphDao();
        QueryBuilder<DArticleParagraph, Integer> query = dao.queryBuilder();
        query.where().in("article_id", articles);
        query.orderBy("article_id", true);
        query.orderBy("position", true);
        SparseArray<List<DArticleParagraph>> resp = new SparseArray<>();
        List<DArticleParagraph> group = null;
        int prevArticleId = 0;
        // A group is stored when the id changes, and the last group is stored after the loop,
        // because no later row closes it.
        for (DArticleParagraph paragraph : dao.query(query.prepare())) {
            int articleId = paragraph.getArticle().getId();
            if (articleId != prevArticleId) {
                if (group != null)
                    resp.put(prevArticleId, group);
                group = new ArrayList<>();
                prevArticleId = articleId;
            }
            group.add(paragraph);
        }
        if (group != null && !group.isEmpty())
            resp.put(prevArticleId, group);
        return resp;
    }

    /**
     * Attaches the issue to the publication already stored under the same external id, or inserts
     * the publication first when none exists. The issue is always created last, so its publication
     * reference points at a stored row.
     */
    public void insertIssue(DIssue issue) throws SQLException {
        DPublication publication = issue.getPublication();
        DPublication stored = getPublication(publication.getExternalId());
        if (stored != null)
            issue.setPublication(stored);
        else {
            getPublicationDao().create(publication);
            issue.setPublication(publication);
        }
        getIssueDao().create(issue);
    }

    public void insertPage(DPage page) throws SQLException {
        getPageDao().create(page);
    }

    public void updateIssue(DIssue issue) throws SQLException {
        getIssueDao().update(issue);
    }

    public void updatePublication(DPublication publication) throws SQLException {
        getPublicationDao().update(publication);
    }

    /**
     * If deleting issues fails, pages and thumbs are left alone. A failure on pages does not stop
     * the thumb delete. executeRaw is used here to run the DELETE statements.
     */
    public void deleteAllIssues() {
        String q;
        try {
            q = "DELETE FROM issue";
            getIssueDao().executeRaw(q);
        } catch (SQLException e) {
            Log.e("Delete issues", "Error while deleting issues: " + e.getLocalizedMessage());
            return;
        }

        try {
            q = "DELETE FROM page";
            getPageDao().executeRaw(q);
        } catch (SQLException e) {
            Log.e("Delete pages", "Error while deleting pages: " + e.getLocalizedMessage());
        }

        try {
            q = "DELETE FROM thumb";
            getThumbDao().executeRaw(q);
        } catch (SQLException e) {
            Log.e("Delete thumbs", "Error while deleting thumbs: " + e.getLocalizedMessage());
        }
    }

    /**
     * getIssue may return null, and that is passed straight on to deleteIssue, which then does
     * nothing.
     */
    public void deleteIssue(String issueId, boolean isArticle) {
        try {
            deleteIssue(getIssue(issueId, isArticle));
        } catch (SQLException e) {
            Log.e("Delete issue", "Error while deleting issue: " + e.getLocalizedMessage());
        }
    }

    /**
     * Deletes children before parents: thumbs of each page, then the pages, then the issue.
     * SQLExceptions are logged, not thrown. A null issue is ignored.
     */
    public void deleteIssue(DIssue issue) {
        // getPages returns null only for a null issue, so this guard also keeps the loop below off
        // a null list.
        if (issue == null)
            return;

        // No transaction: if a call throws partway, the thumbs and pages already deleted stay
        // deleted and the issue row remains.
        try {
            List<DPage> pages = getPages(issue);
            // One query and one batch delete of thumbs for each page, so the number of calls grows
            // with the page count.
            for (DPage p : pages) {
                List<DThumb> thumbs = getPageThumbs(p);
                getThumbDao().delete(thumbs);
            }

            getPageDao().delete(pages);
            getIssueDao().delete(issue);
        } catch (SQLException e) {
            Log.e("Delete issue", "Error while deleting issue: " + e.getLocalizedMessage());
        }
    }

    /**
     * Removes only the publication row; issues that refer to it are not touched here.
     */
    public void deletePublication(DPublication publication) {
        try {
            getPublicationDao().delete(publication);
        } catch (SQLException e) {
            Log.e("Delete publication", "Error while deleting publication: " + e.getLocalizedMessage());
        }
    }

    public void deletePublications(List<DPublication> publications) {
        try {
            getPublicationDao().delete(publications);
        } catch (SQLException e) {
            Log.e("Delete publication", "Error while deleting publication: " + e.getLocalizedMessage());
        }
    }

    /**
     * isArticle picks rows whose content_type is 1; otherwise any row with a different
     * content_type. All matches are loaded and the first is returned, or null when none match.
     */
    public DIssue getIssue(String id, boolean isArticle) throws SQLException {
        Dao<DIssue, Integer> dao = getIssueDao();
        QueryBuilder<DIssue, Integer> q = dao.queryBuilder();
        if (isArticle)
            q.where().eq("external_id", id).and().eq("content_type", 1);
        else
            q.where().eq("external_id", id).and().ne("content_type", 1);
        List<DIssue> issues = q.query();
        return (issues.size() > 0) ? issues.get(0) : null;
    }

    /**
     * Marks issues as deleted with one raw UPDATE. Three cases apply in this order: isOldVersion
     * limits it to issues published more than a week ago; otherwise a non-empty id limits it to
     * that external id and content type; otherwise no WHERE is added and every issue is marked.
     */
    public void setIssuesDeleted(String id, boolean isArticle, boolean isOldVersion) throws SQLException {
        StringBuilder qry = new StringBuilder("UPDATE issue SET is_deleted=1");
        String[] args = new String[0];
        if (isOldVersion) {
            Date d = new Date();
            // One week in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604800000, which still fits in
            // an int before it is subtracted from the current time.
            d.setTime(d.getTime() - 1000 * 60 * 60 * 24 * 7);
            qry.append(" WHERE publish_date<" + new TDate(d).toString());
        } else if (!TextUtils.isEmpty(id)) {
            // For id "42" and isArticle true this gives "UPDATE issue SET is_deleted=1 WHERE
            // external_id=? AND content_type=1" with args {"42"}; with isArticle false the
            // operator is != instead.
            qry.append(new StringBuilder(" WHERE external_id=?").append(" AND ").append("content_type").append(isArticle ? "=" : "!=").append(1).toString());
            args = new String[] { id };
        }

        Log.d(TAG, qry.toString());
        getIssueDao().updateRaw(qry.toString(), args);
    }

    /**
     * Looks up by the local primary key, unlike the String overload below, which matches
     * external_id.
     */
    public DPublication getPublication(int id) throws SQLException {
        Dao<DPublication, Integer> dao = getPublicationDao();
        QueryBuilder<DPublication, Integer> query = dao.queryBuilder();
        query.where().eq("id", id);
        List<DPublication> pubs = dao.query(query.prepare());
        return (pubs.size() > 0) ? pubs.get(0) : null;
    }

    public DPublication getPublication(String id) throws SQLException {
        Dao<DPublication, Integer> dao = getPublicationDao();
        QueryBuilder<DPublication, Integer> query = dao.queryBuilder();
        query.where().eq("external_id", id);
        List<DPublication> pubs = dao.query(query.prepare());
        return (pubs.size() > 0) ? pubs.get(0) : null;
    }

    /**
     * A null issue gives null rather than an empty list; otherwise the pages come sorted by
     * position ascending.
     */
    public List<DPage> getPages(DIssue issue) throws SQLException {
        if (issue == null)
            return null;

        Dao<DPage, Integer> dao = getPageDao();
        QueryBuilder<DPage, Integer> query = dao.queryBuilder();
        query.where().eq("issue_id", issue.getId());
        query.orderBy("position", true);
        return dao.query(query.prepare());
    }

    /**
     * Builds the WHERE clause from optional filters, adding and() only after a clause is already
     * present. For example, publication null, returnDeleted false and returnNotDownloaded false
     * give "is_deleted != true AND is_downloaded = true".
     */
    public List<DIssue> getIssues(DPublication publication, boolean returnDeleted, boolean returnNotDownloaded, boolean getPublications) throws SQLException {
        Dao<DIssue, Integer> dao = getIssueDao();
        QueryBuilder<DIssue, Integer> query = dao.queryBuilder();
        Where<DIssue, Integer> where = query.where();

        boolean notFirst = false;
        if (publication != null) {
            where.eq("publication_id", publication.getId());
            notFirst = true;
        }

        if (!returnDeleted) {
            if (notFirst)
                where.and();

            where.ne("is_deleted", true);
            notFirst = true;
        }

        if (!returnNotDownloaded) {
            if (notFirst)
                where.and();

            where.eq("is_downloaded", true);
        }

        List<DIssue> res = dao.query(query.prepare());
        // Each issue's publication is reloaded by id, one query per issue, so the returned issues
        // carry full publication rows.
        if(getPublications) {
            for(DIssue issue : res)
                issue.setPublication(getPublication(issue.getPublication().getId()));
        }

        return res;
    }

    /**
     * Adds up the size column of the issue's pages; any SQLException is logged and 0 is returned.
     */
    public int getIssueSize(int id) {
        int size = 0;
        try {
            String q = "SELECT SUM(size) FROM page WHERE issue_id=" + id;
            List<String[]> res = getIssueDao().queryRaw(q).getResults();
            Iterator<String[]> iterator = res.iterator();
            // SUM over no rows still gives one row, holding NULL, which is why the null check
            // inside keeps the 0 default.
            if (iterator.hasNext()) {
                String[] row = iterator.next();
                // SUM over no pages yields NULL
                if (row[0] != null)
                    size = Integer.parseInt(row[0]);
            }
        } catch (SQLException e) {
            Log.d(TAG, "getIssueSize exception", e);
        }

        return size;
    }

    public List<DIssue> getIssues() throws SQLException {
        Dao<DIssue, Integer> dao = getIssueDao();
        return dao.queryForAll();
    }

    public List<DArticle> getArticles(DIssue issue) throws SQLException {
        Dao<DArticle, Integer> dao = getArticleDao();
        QueryBuilder<DArticle, Integer> query = dao.queryBuilder();
        query.where().eq("issue_id", issue.getId());
        query.orderBy("position", true);
        return dao.query(query.prepare());
    }

    /**
     * Fills the two caller-supplied arrays with the external ids of issues that are downloaded and
     * not deleted: content_type 1 goes to html, every other type to pdf. Both external_id and
     * content_type must parse as integers, or parseInt throws.
     */
    public void getDownoadedIssuesIds(SparseBooleanArray pdf, SparseBooleanArray html) throws SQLException {
        String q = "SELECT external_id,content_type FROM issue WHERE is_downloaded=1 AND is_deleted=0";
        for (String[] r : getIssueDao().queryRaw(q).getResults()) {
            if(Integer.parseInt(r[1])==1)
                html.put(Integer.parseInt(r[0]), true);
            else
                pdf.put(Integer.parseInt(r[0]), true);
        }
    }

    /**
     * Returns the image with the lowest position for the article; any exception, not only
     * SQLException, is logged and turned into null.
     */
    public DArticleImage getArticleFirstImage(DArticle article) {
        DArticleImage image;

        try {
            Dao<DArticleImage, Integer> dao = getArticleImageDao();
            QueryBuilder<DArticleImage, Integer> query = dao.queryBuilder();
            query.where().eq("article_id", article);
            query.orderBy("position", true);
            image = dao.queryForFirst(query.prepare());
        } catch (Exception e) {
            Log.e(TAG, "getArticleFirstImage exception", e);
            image = null;
        }
        return image;
    }

    /**
     * Same one-pass grouping as getArticlesParagraphs, but it takes article ids rather than
     * article objects for the IN clause.
     */
    public SparseArray<List<DArticleImage>> getArticlesImages(List<Integer> articleIds) throws SQLException {
        Dao<DArticleImage, Integer> dao = getArticleImageDao();
        QueryBuilder<DArticleImage, Integer> query = dao.queryBuilder();
        query.where().in("article_id", articleIds);
        query.orderBy("article_id", true);
        query.orderBy("position", true);
        SparseArray<List<DArticleImage>> resp = new SparseArray<>();
        List<DArticleImage> group = null;
        int prevArticleId = 0;
        for (DArticleImage image : dao.query(query.prepare())) {
            int articleId = image.getArticle().getId();
            if (articleId != prevArticleId) {
                if (group != null)
                    resp.put(prevArticleId, group);
                group = new ArrayList<>();
                prevArticleId = articleId;
            }
            group.add(image);
        }
        if (group != null && !group.isEmpty())
            resp.put(prevArticleId, group);
        return resp;
    }

    /**
     * Same grouping as getArticlesImages, with the IN clause given article objects that OrmLite
     * matches on article_id.
     */
    public SparseArray<List<DArticleImage>> getImagesOfArticles(List<DArticle> articles) throws SQLException {
        Dao<DArticleImage, Integer> dao = getArticleImageDao();
        QueryBuilder<DArticleImage, Integer> query = dao.queryBuilder();
        query.where().in("article_id", articles);
        query.orderBy("article_id", true);
        query.orderBy("position", true);
        SparseArray<List<DArticleImage>> resp = new SparseArray<>();
        List<DArticleImage> group = null;
        int prevArticleId = 0;
        for (DArticleImage image : dao.query(query.prepare())) {
            int articleId = image.getArticle().getId();
            if (articleId != prevArticleId) {
                if (group != null)
                    resp.put(prevArticleId, group);
                group = new ArrayList<>();
                prevArticleId = articleId;
            }
            group.add(image);
        }
        if (group != null && !group.isEmpty())
            resp.put(prevArticleId, group);
        return resp;
    }

    /**
     * Only issues flagged is_deleted, in no set order.
     */
    public List<DIssue> getDeletedIssues() throws SQLException {
        Dao<DIssue, Integer> dao = getIssueDao();
        QueryBuilder<DIssue, Integer> query = dao.queryBuilder();
        query.where().eq("is_deleted", true);
        return dao.query(query.prepare());
    }

    public List<DPublication> getPublications(boolean returnDeleted) throws SQLException {
        Dao<DPublication, Integer> dao = getPublicationDao();
        QueryBuilder<DPublication, Integer> query = dao.queryBuilder();
        // Matches is_deleted exactly, so true returns only deleted publications and false only
        // non-deleted ones, never both.
        query.where().eq("is_deleted", returnDeleted);
        return dao.query(query.prepare());
    }

    public List<DPublication> getHasDeletedPublications() throws SQLException {
        Dao<DPublication, Integer> dao = getPublicationDao();
        QueryBuilder<DPublication, Integer> query = dao.queryBuilder();
        query.where().eq("has_deleted", true);
        return dao.query(query.prepare());
    }

    /**
     * Thumbs are matched through the page id; the overload below matches them through the issue_id
     * column on the thumb table.
     */
    public List<DThumb> getPageThumbs(DPage page) throws SQLException {
        Dao<DThumb, Integer> dao = getThumbDao();
        QueryBuilder<DThumb, Integer> query = dao.queryBuilder();
        query.where().eq("page_id", page.getId());
        return  dao.query(query.prepare());
    }

    public List<DThumb> getPageThumbs(DIssue issue) throws SQLException {
        Dao<DThumb, Integer> dao = getThumbDao();
        QueryBuilder<DThumb, Integer> query = dao.queryBuilder();
        query.where().eq("issue_id", issue.getId());
        return  dao.query(query.prepare());
    }

    public void insertPageThumb(DThumb thumb) throws SQLException {
        getThumbDao().create(thumb);
    }

    /**
     * Selects publications that no issue row points at, using a correlated count subquery.
     */
    public List<DPublication> getPublicationsWithoutIssues() throws SQLException {
        List<DPublication> pubs = new ArrayList<>();
        Dao<DPublication, Integer> dao = getPublicationDao();

        String q = "SELECT * FROM publication p WHERE (SELECT count(*) FROM issue i WHERE  i.publication_id = p.id) = 0";
        List<String[]> results = dao.queryRaw(q).getResults();
        for(String[] s : results) {
            // Columns are read by position, so this relies on the publication table's column order
            // matching the constructor arguments; the two flags are true only when the stored text
            // is exactly "1".
            pubs.add(new DPublication(Integer.parseInt(s[0]), s[1], s[2], s[3].equals("1"), s[4].equals("1")));
        }
        return pubs;
    }

    /**
     * The page with the lowest position for the issue, or null when the issue has no pages; the
     * issue must be non-null.
     */
    public DPage getFirstPage(DIssue issue) throws SQLException {
        Dao<DPage, Integer> dao = getPageDao();
        QueryBuilder<DPage, Integer> query = dao.queryBuilder();
        query.where().eq("issue_id", issue.getId());
        query.orderBy("position", true);
        return  dao.queryForFirst(query.prepare());
    }
}
