/*
 * Keeps a search entry's integer id and name, both fixed at construction and read through getters.
 */
package com.quaravia.xiuxiu.searchView;

class Search2RvHolder {
    private final String name;
    private final int searchId;

    Search2RvHolder(int id, String name) {
        this.name = name;
        this.searchId = id;
    }

    int getSearchId() {
        return searchId;
    }

    public String getName() {
        return name;
    }

}
