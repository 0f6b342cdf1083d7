/*
 * STAND-IN for the maker's personal access token bean: what the introspect endpoint says of a token.
 */
package org.talend.signon.util;

import java.util.Date;

public class PAT {

    private boolean active;

    private Date pat_created;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getPat_created() {
        return pat_created;
    }

    public void setPat_created(Date pat_created) {
        this.pat_created = pat_created;
    }
}
