/*
 * Table model for group authorization rows: the operator model's five columns, keyed by groupid,
 * with seqid drawn from the group sequence.
 */
package com.callebex.auth.client.authmanage.authdialog.authdbmodel;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 用户组的授权项 nfn_group_auth；新增行的seqid取自序列nfn_group_auth_seq
 */
public class GroupauthDbmodel extends DBTableModel {
    private static final long serialVersionUID = 1L;

    public GroupauthDbmodel() {
        super(OperateauthDbmodel.createCols("groupid", "nfn_group_auth_seq"));
    }
}
