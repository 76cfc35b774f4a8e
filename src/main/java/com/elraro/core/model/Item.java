/*
 * Plain holder for one entry's image reference, link and description text.
 */
package com.elraro.core.model;

/**
 * 一个服务或广告条目
 */
public class Item {
    public String img;
    public String url;
    public String desc;
}
