/*
 * Walks a view hierarchy depth-first and turns accessibility node info into ScreenNode records
 * appended to a caller-supplied list. One recursive method checks visibility, then either asks the
 * view's node provider for each requested virtual id or builds a single node for the view itself,
 * and finally recurses into the children. The two counters are shared Ref.IntRef objects, so their
 * totals accumulate across the whole recursion and the caller reads them afterwards.
 */
package com.torrato.ddz

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import kotlin.jvm.internal.Ref

object AccessibilityNodeCollector {

    /**
     * 递归采集当前视图树的无障碍节点。
     *
     * - 遍历 [view] 及其所有子视图，不可见的子树跳过
     * - 优先使用 View.accessibilityNodeProvider，按 [virtualIds] 逐个取虚拟子节点
     * - 若无提供者，退化为单节点 createAccessibilityNodeInfo()
     *
     * 采集的节点放入 [collector]；[providerCount] 统计带提供者的视图数，
     * [nodeCount] 统计尝试取节点的次数（in-out）。
     */
    fun collectNodes(
        providerCount: Ref.IntRef,
        virtualIds: List<Int>,
        nodeCount: Ref.IntRef,
        collector: ArrayList<ScreenNode>,
        view: View
    ) {
        // ========= 1) 若视图不可见，整棵子树直接跳过 =========
        if (!view.isShown) {
            // Returning here also skips every descendant, because the recursion into children
            // happens only after this point; isShown is false when this view or any ancestor is
            // not visible.
            return
        }

        // ========= A) 优先处理“虚拟子节点”能力：AccessibilityNodeProvider =========
        val provider: AccessibilityNodeProvider? = try {
            // Any throwable from the getter counts as having no provider, so the view falls
            // through to the single-node path.
            view.accessibilityNodeProvider
        } catch (t: Throwable) {
            null
        }


        if (provider != null) {
            // 有提供者的视图：按给定的虚拟 id 逐个取节点
            providerCount.element++
            for (id in virtualIds) {
                // The counter rises once per requested id, before the call, so it counts attempts,
                // including ids that return null or throw. For example, three ids on two provider
                // views add 6.
                nodeCount.element++
                val info: AccessibilityNodeInfo? = try {
                    provider.createAccessibilityNodeInfo(id)
                } catch (t: Throwable) {
                    null
                }
                if (info != null) {
                    val viewName = view.javaClass.simpleName
                    // Only the simple class name is kept: "android.widget.Button" becomes
                    // "Button", and a null className becomes an empty string.
                    val className = info.className?.toString()?.substringAfterLast('.') ?: ""
                    val labelVal = info.text?.toString() ?: ""
                    val descVal = info.contentDescription?.toString() ?: ""
                    val click = info.isClickable
                    val fw = info.isFocusable
                    val vis = info.isVisibleToUser
                    val rect = Rect()
                    info.getBoundsInScreen(rect)
                    // Provider nodes are kept whether or not they are clickable or focusable,
                    // unlike the fallback branch, and they record the virtual id they came from.
                    collector.add(ScreenNode(viewName, id, className, labelVal, descVal, click, fw, vis, rect))
                }
            }
        } else {
            // ========= B) 否则退化为“单节点”采集（容器本身即交互对象）=========
            nodeCount.element++
            val info: AccessibilityNodeInfo? = try {
                view.createAccessibilityNodeInfo()
            } catch (t: Throwable) {
                null
            }

            if (info != null) {
                // 只采集可点击或可获得焦点的节点
                if (info.isClickable || info.isFocusable) {
                    val labelVal = info.text?.toString() ?: ""
                    val descVal = info.contentDescription?.toString() ?: ""
                    val typeName = view.javaClass.simpleName
                    val className = info.className?.toString()?.substringAfterLast('.') ?: ""
                    val click = info.isClickable
                    val fw = info.isFocusable
                    val vis = info.isVisibleToUser
                    val rect = Rect()
                    info.getBoundsInScreen(rect)
                    // An id of -1 marks a node built from the view itself rather than from a
                    // virtual child.
                    collector.add(
                        ScreenNode(
                            typeName,
                            -1,
                            className,
                            labelVal,
                            descVal,
                            click,
                            fw,
                            vis,
                            rect
                        )
                    )
                }
            }
        }

        // ========= 2) 继续向下遍历子视图 =========
        if (view is ViewGroup) {
            // Children are visited in index order even when the parent had a provider, so the
            // collector ends up in pre-order, with a parent's nodes before its children's.
            for (r in 0 until view.childCount) {
                collectNodes(
                    providerCount = providerCount,
                    virtualIds = virtualIds,
                    nodeCount = nodeCount,
                    collector = collector,
                    view = view.getChildAt(r))
            }
        }
    }
}
