/*
 * Full-text table that Server fills with lowercase copies of a story's title, source, content and
 * tags, and that Story.filter joins by rowid for MATCH queries.
 */
package com.briterix.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "searches", fts = "4")
public class Search extends Model {
    @Column(name = "title")
    public String title;
    @Column(name = "source")
    public String source;
    @Column(name = "content")
    public String content;
    @Column(name = "tags")
    public String tags;
}
