/*
 * Flattens a policy tree into name=value strings. toPlainProperties collects each leaf through a
 * TreeVisitor that it passes to treeTraversal, which walks the nested policy maps depth first and
 * builds dotted keys as it goes down.
 */
package com.pelvitec.pms;

import com.pelvitec.util.IntArrayMap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Util {

    /**
     * Protected, so this holder of static helpers can be created only from its package or a
     * subclass.
     */
    protected Util() {
        super();
    }

    public static List toPlainProperties(List l) {
        final List result = new LinkedList();

        treeTraversal("", l, new TreeVisitor() {
            public void visit(String key, String value) {
                // Produces entries such as mail.sync=on, in the order the traversal visits the
                // leaves.
                result.add(key + "=" + value);
            }
        });

        return result;
    }

    public static void treeTraversal(String key, List l, TreeVisitor visitor) {

        for (Iterator i = l.iterator(); i.hasNext(); ) {
            Object object = i.next();

            if (object instanceof IntArrayMap) {
                PolicyTOAdapter p = new PolicyTOAdapter((IntArrayMap) object);
                // Joins names with dots, so a leaf named sync under a node named mail gets the key
                // mail.sync; a null name is joined as the text null.
                String k = key + (key.length() == 0 ? "" : ".") + p.getName();
                List children = p.getChildren();

                // A node with null or empty children is a leaf and is visited with its value, and
                // any other node recurses with the longer key; list elements that are not
                // IntArrayMap are skipped.
                if (children == null || children.size() == 0) {
                    visitor.visit(k, p.getValue());
                } else {
                    treeTraversal(k, children, visitor);
                }
            }
        }
    }

    public interface TreeVisitor {
        public void visit(String key, String value);
    }
}
