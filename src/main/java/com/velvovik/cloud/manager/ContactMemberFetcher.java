/*
 * Fetches contact data from CloudApi: library members, library groups, group members, subgroups
 * and the common-contacts list. Each method makes one CloudApi call and throws ServerException
 * when the response is null or its code is not 200. It then copies the items into new model
 * objects, returns the response list, or stores it. Library members are also registered in
 * MemberManager under the library's org id, and common contacts are saved to CommonContactStore
 * rather than returned.
 */
package com.velvovik.cloud.manager;

import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.ItemListData;
import com.velvovik.cloud.data.ItemListData2;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberInfo;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.MountInfo;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.net.MemberManager;
import com.velvovik.library.util.AppLog;

import java.util.ArrayList;

public class ContactMemberFetcher {

	private static class SingletonHolder {
		private static final ContactMemberFetcher INSTANCE = new ContactMemberFetcher();
	}

	/**
	 * Private constructor, so the single instance is reached only through getInstance.
	 */
	private ContactMemberFetcher() {

	}

	public static ContactMemberFetcher getInstance() {
		return ContactMemberFetcher.SingletonHolder.INSTANCE;
	}

	/**
	 * A null library returns an empty list without any request. Otherwise each MemberInfo is
	 * copied field by field into a new MemberData, and an empty member list gives an empty result.
	 */
	public ArrayList<MemberData> getMembersInLibrary(LibraryMember library, int nameSortMode) throws ServerException {
		ArrayList<MemberData> result = new ArrayList<>();
		if (library != null) {
			AppLog.logWarn("ContactMemberFetcher", "getMembersInLibrary:" + library.getMountId());
			// The request is keyed on the library's org id, while the mount id is only logged.
			// nameSortMode is passed through to the server unchanged.
			RelativeMemberListData relativeMemberListData = CloudApi.getInstance().getLibraryMembersPage(library.getOrgId(), nameSortMode, true, true);
			if (relativeMemberListData == null) {
				throw new ServerException("getMembersInLibrary memberListData null");
			}
			// Any code other than 200 counts as an error, and the server's error code goes into
			// the exception message.
			if (relativeMemberListData.getCode() != 200) {
				throw new ServerException("getMembersInLibrary errorcode:" + relativeMemberListData.getErrorCode());
			}
			if (relativeMemberListData.getMembers().size() > 0) {
				for (MemberInfo memberInfo : relativeMemberListData.getMembers()) {
					MemberData memberData = new MemberData();
					memberData.setEntId(memberInfo.getEntId());
					memberData.setMemberId(memberInfo.getMemberId());
					memberData.setMemberLetter(memberInfo.getMemberLetter());
					memberData.setMountId(memberInfo.getMountId());
					memberData.setName(memberInfo.getName());
					memberData.setEmail(memberInfo.getEmail());
					memberData.setMemberType(memberInfo.getMemberType());
					memberData.setState(memberInfo.getState());
					memberData.setRoleArr(memberInfo.getRoleArr());
					memberData.setLibraryRoleId(memberInfo.getLibraryRoleId());
					memberData.setUserId(memberInfo.getUserId());
					result.add(memberData);
					// Besides being returned, every converted member is handed to MemberManager
					// under the library's org id.
					MemberManager.getInstance().addMember(library.getOrgId(), memberData);
				}
			}
		}
		return result;
	}

	public ArrayList<GroupData> getGroupsInLibrary(LibraryMember library) throws ServerException {
		ArrayList<GroupData> groupDataList = new ArrayList<>();
		// Like getMembersInLibrary, a null library (a mount not stored locally) gives an empty
		// list without any request.
		if (library == null) {
			return groupDataList;
		}
		AppLog.logWarn("ContactMemberFetcher", "getGroupsInLibrary:" + library.getMountId());
		// Libraries with an entId of 0 or less get an empty list without any request.
		if (library.getEntId() > 0) {
			ItemListData2 relativeGroupListData = CloudApi.getInstance().getLibraryGroups(library.getOrgId(), true);
			if (relativeGroupListData == null) {
				throw new ServerException("getGroupsInLibrary RelativeGroupListData null");
			}
			if (relativeGroupListData.getCode() != 200) {
				throw new ServerException("getGroupsInLibrary errorcode:" + relativeGroupListData.getErrorCode());
			}
			if (relativeGroupListData.getItems().size() > 0) {
				for (MountInfo groupInfo : relativeGroupListData.getItems()) {
					GroupData groupData = new GroupData();
					groupData.setEntId(groupInfo.getEntId());
					groupData.setId(groupInfo.getGroupId());
					groupData.setName(groupInfo.getName());
					// In this mapping, count becomes memberCount and roleId is stored as depth.
					groupData.setMemberCount(groupInfo.getCount());
					groupData.setDepth(groupInfo.getRoleId());
					groupData.setPath(groupInfo.getPath());
					groupDataList.add(groupData);
				}
			}
		}
		return groupDataList;
	}

	public ArrayList<MemberData> getRootGroupMembers(int entId, int groupId, int nameSortMode) throws ServerException {
		ArrayList<MemberData> result = new ArrayList<>();

		// The trailing 0, "" and 0 are fixed arguments. addAll copies the returned items into a
		// fresh list that belongs to the caller.
		MemberListData groupMemberListData = CloudApi.getInstance().getGroupMembers(groupId, entId, nameSortMode, 0, 
				"", 0);
		if (groupMemberListData == null) {
			throw new ServerException("getRootGroupMembers MemberListData null");
		}
		if (groupMemberListData.getCode() != 200) {
			throw new ServerException("getRootGroupMembers errorcode:" + groupMemberListData.getErrorCode());
		}

		result.addAll(groupMemberListData.getList());
		return result;
	}

	public ArrayList<GroupData> getRootGroups(int entId, int groupId) throws ServerException {
		ItemListData groupListData = CloudApi.getInstance().getGroupList(groupId, entId);
		if (groupListData == null) {
			throw new ServerException("getRootGroupMembers MemberListData null");
		}
		if (groupListData.getCode() != 200) {
			throw new ServerException("getRootGroupMembers errorcode:" + groupListData.getErrorCode());
		}
		// Unlike the other methods, this one returns the response's own list without copying, and
		// only when it holds fewer than 500 items. A list of 499 items is returned, while 500 or
		// more gives null, so callers must handle null.
		if (groupListData.getItems().size() < 500) {
			return groupListData.getItems();
		} else {
			return null;
		}
	}

	/**
	 * 刷新常用同事
	 */
	public void refreshCommonMembers() throws ServerException {
		// Nothing is returned. On code 200 the list goes to CommonContactStore, and a null
		// response or any other code throws without saving anything.
		MemberListData commonContact = CloudApi.getInstance().getTopMemberList(true);
		if (commonContact == null) {
			throw new ServerException("getCommonMembers commonContact null");
		}
		if (commonContact.getCode() == 200) {
			CommonContactStore.getInstance().saveCommonContacts(commonContact.getList());
		} else {
			throw new ServerException("getCommonMembers errorcode:" + commonContact.getErrorCode());
		}
	}

}
