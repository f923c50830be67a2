/*
 * Groups directory records under a category name; both constructors start with an empty record
 * list, so records can be added right away.
 */
package com.ZalveTro;

import java.util.ArrayList;
import java.util.List;

public class MINDirectoryRecordCategory {

    public String categoryName;
    public List<MINDirectoryRecord> recordsArray;
    public MINDirectoryRecordCategory() {
        recordsArray = new ArrayList<MINDirectoryRecord>();
    }

    public MINDirectoryRecordCategory(String categoryName){
        this.categoryName = categoryName;
        recordsArray = new ArrayList<MINDirectoryRecord>();
    }
}
