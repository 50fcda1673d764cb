/*
 * Rebuilds a folder hierarchy from flat FolderData records linked by parent id. Nodes hang under a
 * synthetic root with id -1, and mNodes is a flat index searched linearly by folder id; a folder
 * whose parent id is not found becomes a child of the root. getFolderData walks the tree
 * depth-first, writes each folder's depth into its FolderData (top level 1) and returns them in
 * display order. clearTree empties the index and every child list before a rebuild.
 */
package com.pelvitec.Z7.app.email.slidemenu;

import java.util.ArrayList;
import java.util.List;

public class FolderTree {

	private ArrayList<Node> mNodes;

	private List<FolderData> mFolderData;

	private Node root;

	public FolderTree() {
		mNodes = new ArrayList<Node>();
		mFolderData = new ArrayList<FolderData>();
		root = new Node(new FolderData(-1, -1, "root", -1, -1, false));
		root.mChildNodes = new ArrayList<Node>();
	}

	/**
	 * @return the root
	 */
	public Node getRoot() {
		return root;
	}

	public Node searchNode(int nodeId) {
		for (Node n : mNodes) {
			if (n.getId() == nodeId) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Only nodes already added can be found as parents, so a parent must come first or the child
	 * lands under the root.
	 */
	public void addNode(FolderData folder) {
		Node node = new Node(folder);
		Node parent = searchNode(folder.getParentFolderId());
		if (parent == null) {
			parent = getRoot();
		}
		// Node has no equals override, so contains matches only the same Node instance.
		if (!parent.mChildNodes.contains(node)) {
			parent.addChildNode(node);
			mNodes.add(node);
		}
	}

	/**
	 * Every node is indexed before any is attached, so parents may follow their children in the
	 * list.
	 */
	public void addNodes(List<FolderData> folderList) {

		for (FolderData folder : folderList) {
			Node node = new Node(folder);
			mNodes.add(node);
		}

		// attach each node to its parent, or to the root if the parent is unknown
		for (Node n : mNodes) {
			Node parent = searchNode(n.getData().getParentFolderId());
			if (parent == null) {
				parent = getRoot();
			}
			// Nodes kept in mNodes from an earlier call are already attached; this check stops
			// them being added twice.
			if (!parent.mChildNodes.contains(n)) {
				parent.addChildNode(n);
			}
		}

	}

	public void traverseTree() {
		traverseTree(getRoot(), 0);
	}

	public void traverseTree(Node treeNode, int level) {

		for (int i = 0; i < treeNode.getChildCount(); i++) {
			traverseTree(treeNode.getChild(i), level + 1);
		}
	}

	public List<FolderData> getFolderData() {
		mFolderData.clear();
		populateFolderList(getRoot(), 0);
		// The list is a copy, but its FolderData objects are shared and their depths were just
		// overwritten; for root, Inbox, Archive nested in that order, Inbox gets depth 1 and
		// Archive 2.
		return new ArrayList<FolderData>(mFolderData);
	}

	// depth-first walk that records each folder's depth; the root (depth 0) is skipped
	private void populateFolderList(Node treeNode, int level) {

		FolderData data = treeNode.getData();
		data.setFolderDepth(level);
		if (level > 0) {
			mFolderData.add(data);
		}

		for (int i = 0; i < treeNode.getChildCount(); i++) {
			populateFolderList(treeNode.getChild(i), level + 1);
		}
	}

	public void clearTree() {
		for (Node n : mNodes) {
			n.removeChilds();
		}
		mNodes.clear();
		root.removeChilds();
	}

	private static class Node {

		private FolderData mNodeData;

		private List<Node> mChildNodes;

		public Node(FolderData data) {
			mNodeData = data;
			mChildNodes = new ArrayList<Node>();
		}

		@Override
		public String toString() {
			return "[" + mNodeData.getId() + "] " + mNodeData.getName();
		}

		private int getId() {
			return mNodeData.getId();
		}

		private FolderData getData() {
			return mNodeData;
		}

		private void addChildNode(Node node) {
			mChildNodes.add(node);
		}

		private Node getChild(int location) {
			return mChildNodes.get(location);
		}

		private int getChildCount() {
			return mChildNodes.size();
		}

		private void removeChilds() {
			mChildNodes.clear();
		}
	}
}
