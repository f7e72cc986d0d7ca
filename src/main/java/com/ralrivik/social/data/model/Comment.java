/*
 * Plain data holder for one post comment: ids, author, text and creation time.
 */
package com.ralrivik.social.data.model;

/**
 * Comment on a post.
 */
public class Comment {
    public String id;
    public String postId;
    public String authorId;
    public String authorName;
    public String text;
    public long   createdAt;
}
