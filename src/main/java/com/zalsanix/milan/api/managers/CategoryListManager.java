/*
 * Singleton that holds the home screen's category list and a TreeMap of categories by id. Both
 * start empty, and the setters replace them whole. destroyInstance discards both, so the next
 * getInstance starts with empty collections.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds the category list shown on the home screen (synthetic entries first, then the server's
 * categories) and the server categories by id, as MilanCategoryLoader leaves them.
 */
public class CategoryListManager {

    private static CategoryListManager instance = null;

    private ArrayList<Category> _categoryList = new ArrayList<Category>();
    /**
     * Keyed by category id; a TreeMap keeps the ids in ascending order.
     */
    private TreeMap<Integer, Category> _categoryTree = new TreeMap<Integer, Category>();

    public static synchronized CategoryListManager getInstance() {
        if (instance == null) {
            instance = new CategoryListManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    /**
     * The stored list itself, not a copy: the loader appends the server categories to it.
     */
    public List<Category> getCategoryList() {
        return _categoryList;
    }

    public void setCategoryList(ArrayList<Category> categoryList) {
        // Replaces the reference. A reader still holding the list from an earlier getCategoryList
        // keeps seeing that old list.
        _categoryList = categoryList;
    }

    public void setCategoryTree(TreeMap<Integer, Category> categoryTree) {
        _categoryTree = categoryTree;
    }
}
