package com.elbetia.lib_easy_common.bean;

/**
 * Currently in use type
 *
 */
public enum CurrentType {
    /**
     * Constants are lowercase; renaming one changes the strings name() returns and valueOf()
     * accepts.
     */
    unknown,
    getSi, getCommInfo, getCommOutputData, custom

}
