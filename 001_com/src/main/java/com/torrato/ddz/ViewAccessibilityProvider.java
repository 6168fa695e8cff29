/*
 * Builds a virtual accessibility tree for one of six custom-drawn views, chosen by kind, so a
 * screen reader can focus and activate parts that exist only as painted rectangles.
 * createAccessibilityNodeInfo returns the host node (id -1), which lists the child ids, and
 * returns per-id nodes whose bounds come from rectangle lists the views keep. performAction maps
 * click (16), accessibility focus (64) and clear-focus (128) onto those same ids, and findFocus
 * reports the focused child of the menu view. Each kind's id scheme must match across all three
 * methods, because an id produced by one is decoded by the others.
 */
package com.torrato.ddz;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Virtual accessibility tree for several custom-drawn views; {@code kind} selects which view type is served.
 */
public final class ViewAccessibilityProvider extends AccessibilityNodeProvider {
    /**
     * kind 0 is Keypad, 1 MenuStackView, 2 RoomPanel, 3 BackgroundOpacityView, 4
     * InputKeyboardView. Any other value is VolumeSliderPanel.
     */
    public final int kind;
    /**
     * Host view; on every callback it is cast to the type that kind selects, so pairing a view
     * with the wrong kind throws ClassCastException at the first callback rather than here.
     */
    public final View view;

    /**
     * Stores both values without checking them; the cast to the concrete view type happens lazily
     * in each callback.
     */
    public ViewAccessibilityProvider(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        switch (this.kind) {
            case 0: {
                Keypad view = (Keypad) this.view;
                // An inactive keypad exposes nothing, not even the host node.
                if (!view.isActive()) {
                    return null;
                }
                List<SettingItem> keys = view.getKeys();
                if (virtualViewId == -1) {
                    // obtain(view) ties the node to the real view, and
                    // onInitializeAccessibilityNodeInfo fills the standard properties before class
                    // name and description are overridden.
                    AccessibilityNodeInfo result = AccessibilityNodeInfo.obtain(view);
                    view.onInitializeAccessibilityNodeInfo(result);
                    result.setClassName("android.view.View");
                    result.setPackageName(view.getContext().getPackageName());
                    // The description joins the prompt with the number of characters typed so far;
                    // a buffer of length 3 puts 3 into the sentence.
                    result.setContentDescription(view.getPrompt() + "，已输入 " + view.getInputBuffer().length() + " 位");
                    // id 1 is the input field, keys start at id 2
                    result.addChild(view, 1);
                    int size = keys.size();
                    for (int i = 0; i < size; i++) {
                        // Key i gets id i + 2; for example, the third key (i = 2) is id 4. The
                        // lookup below and performAction both subtract 2 to get back to the index.
                        result.addChild(view, i + 2);
                    }
                    return result;
                }
                RectF keyRect;
                if (virtualViewId == 1) {
                    keyRect = view.getInputRect();
                } else {
                    // getOrNull yields null for any index outside buttonRects, so ids such as 0,
                    // or ids past the last rectangle, produce no node. The child count comes from
                    // keys while the rectangle comes from buttonRects, so both lists must stay
                    // aligned by index.
                    keyRect = (RectF) CollectionsKt.getOrNull(view.getButtonRects(), virtualViewId - 2);
                    if (keyRect == null) {
                        return null;
                    }
                }
                AccessibilityNodeInfo result = AccessibilityNodeInfo.obtain();
                result.setPackageName(view.getContext().getPackageName());
                result.setClassName("android.widget.Button");
                result.setSource(view, virtualViewId);
                result.setParent(view);
                // The description falls back to empty when the key is missing or has no label, so
                // a node is still produced whenever a rectangle exists.
                String description = "";
                if (virtualViewId == 1) {
                    description = view.describeInput();
                } else {
                    SettingItem key = (SettingItem) CollectionsKt.getOrNull(keys, virtualViewId - 2);
                    if (key != null) {
                        String label = Keypad.keyLabel(key);
                        if (label != null) {
                            description = label;
                        }
                    }
                }
                result.setContentDescription(description);
                result.setEnabled(true);
                result.setVisibleToUser(true);
                result.setFocusable(true);
                result.setClickable(true);
                result.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                // Float edges are truncated toward zero (12.9 becomes 12), and the same Rect is
                // given as both parent and screen bounds.
                Rect bounds = new Rect((int) keyRect.left, (int) keyRect.top, (int) keyRect.right, (int) keyRect.bottom);
                result.setBoundsInParent(bounds);
                result.setBoundsInScreen(bounds);
                return result;
            }
            case 1: {
                MenuStackView view2 = (MenuStackView) this.view;
                if (virtualViewId == -1) {
                    AccessibilityNodeInfo result = AccessibilityNodeInfo.obtain(view2);
                    view2.onInitializeAccessibilityNodeInfo(result);
                    result.setClassName("android.view.View");
                    result.setPackageName(view2.getContext().getPackageName());
                    CharSequence str;
                    // On TEXT pages the host reads the selected page of text when the index is in
                    // range, otherwise the title; with 3 pages and selectedIndex 5, the title is
                    // used.
                    if (MenuStackView.currentPage(view2).getKind() == PageKind.TEXT) {
                        List<String> list = MenuStackView.currentPage(view2).getPages();
                        int i = MenuStackView.currentPage(view2).getSelectedIndex();
                        str = (CharSequence) (i >= 0 && i <= CollectionsKt.getLastIndex(list)
                                ? list.get(i) : MenuStackView.currentPage(view2).getTitle());
                    } else {
                        str = MenuStackView.currentPage(view2).getTitle();
                    }
                    result.setContentDescription(str);
                    // Only these item indices become children, each as id index + 1. The
                    // collection info (rows = count, one column) is attached only on non-TEXT
                    // pages that have items.
                    List<Integer> itemIndexes = MenuStackView.validIndices(view2);
                    if (MenuStackView.currentPage(view2).getKind() != PageKind.TEXT && !itemIndexes.isEmpty()) {
                        result.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(itemIndexes.size(), 1, false));
                    }
                    // menu items use ids from 1, slot buttons use ids from 9000
                    for (Integer index : itemIndexes) {
                        result.addChild(view2, index.intValue() + 1);
                    }
                    // Slot j becomes id 9000 + j; the lookup below splits items from slots purely
                    // by whether the id is at least 9000.
                    int slotCount = view2.buildSlots(MenuStackView.currentPage(view2)).size();
                    for (int i2 = 0; i2 < slotCount; i2++) {
                        result.addChild(view2, i2 + 9000);
                    }
                    return result;
                }
                DisplayPage empty = MenuStackView.EMPTY_PAGE;
                if (virtualViewId >= 9000) {
                    int slotIndex = virtualViewId - 9000;
                    // A slot node needs the slot to exist, a non-null label in pair.first and a
                    // rectangle; if any is missing, control falls through to the final null.
                    Pair pair = (Pair) CollectionsKt.getOrNull(view2.buildSlots(MenuStackView.currentPage(view2)), slotIndex);
                    if (pair != null) {
                        String str2 = (String) pair.getFirst();
                        if (str2 != null) {
                            RectF itemRect2 = view2.getItemRect2(slotIndex);
                            if (itemRect2 != null) {
                                AccessibilityNodeInfo result3 = AccessibilityNodeInfo.obtain();
                                result3.setPackageName(view2.getContext().getPackageName());
                                result3.setClassName("android.widget.Button");
                                result3.setSource(view2, virtualViewId);
                                result3.setParent(view2);
                                result3.setContentDescription(str2);
                                result3.setText(str2);
                                result3.setEnabled(true);
                                result3.setVisibleToUser(true);
                                result3.setFocusable(true);
                                result3.setClickable(true);
                                result3.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                                Rect boundsInParent = new Rect();
                                // Both vertical edges are shifted by the top inset; with an inset
                                // of 24 and a rect top of 100.6, the node top is 124.
                                boundsInParent.set((int) itemRect2.left, (int) (Ui.INSTANCE.getTopInset() + itemRect2.top), (int) itemRect2.right, (int) (Ui.INSTANCE.getTopInset() + itemRect2.bottom));
                                result3.setBoundsInParent(boundsInParent);
                                result3.setBoundsInScreen(boundsInParent);
                                // The node is marked focused only when this slot is the page's
                                // pending id and the view holds focus; performAction keeps these
                                // two values in step.
                                result3.setAccessibilityFocused(slotIndex == MenuStackView.currentPage(view2).getPendingId() && view2.getFocused());
                                return result3;
                            }
                        }
                    }
                } else {
                    // Item ids are 1-based, so id 6 is item index 5.
                    int itemIndex = virtualViewId - 1;
                    MenuItem menuItem = (MenuItem) CollectionsKt.getOrNull(MenuStackView.currentPage(view2).getItems(), itemIndex);
                    if (menuItem != null) {
                        ArrayList itemRects = view2.getItemRects();
                        ArrayList visibleIndices = view2.getItemIndices();
                        // The rectangle is found by where the item sits among the visible indices:
                        // with visibleIndices [2, 5, 7], item 5 is at position 1 and uses
                        // itemRects[1]. An item that is not visible gives indexOf = -1, getOrNull
                        // returns null, and no node is built.
                        RectF rectF2 = (RectF) CollectionsKt.getOrNull(itemRects, visibleIndices.indexOf(itemIndex));
                        if (rectF2 != null) {
                            AccessibilityNodeInfo result4 = AccessibilityNodeInfo.obtain();
                            result4.setPackageName(view2.getContext().getPackageName());
                            result4.setClassName("android.widget.Button");
                            result4.setSource(view2, virtualViewId);
                            result4.setParent(view2);
                            result4.setContentDescription(view2.describeItem(menuItem));
                            result4.setText(menuItem.getLabel());
                            result4.setEnabled(true);
                            result4.setVisibleToUser(true);
                            result4.setFocusable(true);
                            result4.setClickable(true);
                            result4.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                            Rect result5 = new Rect();
                            result5.set((int) rectF2.left, (int) (Ui.INSTANCE.getTopInset() + rectF2.top), (int) rectF2.right, (int) (Ui.INSTANCE.getTopInset() + rectF2.bottom));
                            result4.setBoundsInParent(result5);
                            result4.setBoundsInScreen(result5);
                            result4.setAccessibilityFocused(itemIndex == MenuStackView.currentPage(view2).getIndex() && view2.getFocused());
                            // Row index is the item's position among visible items, clamped to at
                            // least 0, with a row and column span of 1 and no heading flag.
                            result4.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                                    RangesKt.coerceAtLeast(visibleIndices.indexOf(Integer.valueOf(itemIndex)), 0), 1, 0, 1, false));
                            // Selection and focus both follow the page's current index, so
                            // focusing an item through performAction also makes it the selected
                            // node.
                            result4.setSelected(itemIndex == MenuStackView.currentPage(view2).getIndex());
                            return result4;
                        }
                    }
                }
                return null;
            }
            case 2: {
                RoomPanel view3 = (RoomPanel) this.view;
                if (virtualViewId == -1) {
                    AccessibilityNodeInfo result6 = AccessibilityNodeInfo.obtain(view3);
                    view3.onInitializeAccessibilityNodeInfo(result6);
                    result6.setClassName("android.view.View");
                    result6.setPackageName(view3.getContext().getPackageName());
                    // The host description combines the room name with the panel's current focus
                    // description.
                    result6.setContentDescription("房间 " + view3.getRoomName() + "，" + view3.getFocusDescription());
                    // ids: 1.. bars, 101.. chat, 201.. chat hit areas (reversed), 301.. bottom items, 401 bounds
                    int size = view3.barRects.size();
                    int i3 = 0;
                    while (i3 < size) {
                        // The counter is incremented before use, so bars get ids 1 to size rather
                        // than 0 to size - 1.
                        i3++;
                        result6.addChild(view3, i3);
                    }
                    // The whole-bounds node 401 is offered only when bounds is wider than 1 pixel,
                    // which keeps an empty or unlaid-out area out of the tree.
                    if (view3.bounds.width() > 1.0f) {
                        result6.addChild(view3, 401);
                    }
                    int size2 = view3.chatRects.size();
                    for (int i4 = 0; i4 < size2; i4++) {
                        result6.addChild(view3, i4 + 101);
                    }
                    int size3 = view3.chatHitRects.size();
                    for (int i5 = 0; i5 < size3; i5++) {
                        // Hit areas are added in reverse: with 3 areas the ids added are 203, 202
                        // and 201, and the lookup maps id 201 back to the last area (index 2) and
                        // id 203 to index 0.
                        result6.addChild(view3, (view3.chatHitRects.size() - 1) - i5 + 201);
                    }
                    int size4 = view3.bottomItems.size();
                    for (int i6 = 0; i6 < size4; i6++) {
                        result6.addChild(view3, i6 + 301);
                    }
                    return result6;
                }
                RectF rectF;
                // An id is classified by its range alone, checked from the highest block down, so
                // each group has room for 100 ids before it runs into the next block; ids above
                // 401 or below 1 give null.
                if (virtualViewId >= 401) {
                    rectF = virtualViewId == 401 ? view3.bounds : null;
                } else if (virtualViewId >= 301) {
                    rectF = (RectF) CollectionsKt.getOrNull(view3.bottomItems, virtualViewId - 301);
                } else if (virtualViewId >= 201) {
                    rectF = (RectF) CollectionsKt.getOrNull(view3.chatHitRects, (view3.chatHitRects.size() - 1) - (virtualViewId - 201));
                } else if (virtualViewId >= 101) {
                    rectF = (RectF) CollectionsKt.getOrNull(view3.chatRects, virtualViewId - 101);
                } else {
                    rectF = virtualViewId >= 1 ? (RectF) CollectionsKt.getOrNull(view3.barRects, virtualViewId - 1) : null;
                }
                if (rectF == null) {
                    return null;
                }
                AccessibilityNodeInfo result8 = AccessibilityNodeInfo.obtain();
                result8.setPackageName(view3.getContext().getPackageName());
                result8.setClassName("android.widget.Button");
                result8.setSource(view3, virtualViewId);
                result8.setParent(view3);
                // textForIndex receives the raw virtual id rather than the list index, and a null
                // result becomes an empty description.
                String textForIndex = view3.textForIndex(virtualViewId);
                if (textForIndex == null) {
                    textForIndex = "";
                }
                result8.setContentDescription(textForIndex);
                result8.setEnabled(true);
                result8.setVisibleToUser(true);
                result8.setFocusable(true);
                result8.setClickable(true);
                result8.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                Rect result9 = new Rect((int) rectF.left, (int) (Ui.INSTANCE.getTopInset() + rectF.top), (int) rectF.right, (int) (Ui.INSTANCE.getTopInset() + rectF.bottom));
                result8.setBoundsInParent(result9);
                result8.setBoundsInScreen(result9);
                // Focus follows pressedIndex, which performAction sets on a focus action and
                // clears on clear-focus.
                result8.setAccessibilityFocused(virtualViewId == view3.pressedIndex);
                return result8;
            }
            case 3: {
                BackgroundOpacityView view4 = (BackgroundOpacityView) this.view;
                // While the panel is hidden every id, including the host, returns null.
                if (view4.getShown()) {
                    if (virtualViewId == -1) {
                        // Unlike the keypad, menu and room hosts, this host node does not call
                        // onInitializeAccessibilityNodeInfo, so only the fields set here are
                        // filled.
                        AccessibilityNodeInfo result10 = AccessibilityNodeInfo.obtain(view4);
                        result10.setClassName("android.view.View");
                        result10.setPackageName(view4.getContext().getPackageName());
                        result10.setContentDescription("背景透明度");
                        // 1 is the slider, 99 the close button
                        result10.addChild(view4, 1);
                        result10.addChild(view4, 99);
                        return result10;
                    }
                    // describeValue decides which ids exist: any id for which it returns null gets
                    // no node.
                    String describeValue = BackgroundOpacityView.describeValue(virtualViewId);
                    if (describeValue != null) {
                        // Id 99 uses the button rectangle; every other described id uses the
                        // track, padded 30 dp above and below. At density 2, that adds 60 px on
                        // each side, giving a larger touch target than the thin track.
                        RectF buttonRect = virtualViewId == 99 ? view4.getButtonRect() : new RectF(view4.getTrackRect().left, view4.getTrackRect().top - (30.0f * view4.getDensity()), view4.getTrackRect().right, (30.0f * view4.getDensity()) + view4.getTrackRect().bottom);
                        AccessibilityNodeInfo result12 = AccessibilityNodeInfo.obtain();
                        result12.setPackageName(view4.getContext().getPackageName());
                        // The slider is reported as a SeekBar and the close control as a Button,
                        // so screen readers announce the right role.
                        result12.setClassName(virtualViewId == 99 ? "android.widget.Button" : "android.widget.SeekBar");
                        result12.setSource(view4, virtualViewId);
                        result12.setParent(view4);
                        result12.setContentDescription(describeValue);
                        result12.setEnabled(true);
                        result12.setVisibleToUser(true);
                        result12.setFocusable(true);
                        result12.setClickable(true);
                        result12.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                        Rect result13 = new Rect((int) buttonRect.left, (int) buttonRect.top, (int) buttonRect.right, (int) buttonRect.bottom);
                        result12.setBoundsInParent(result13);
                        result12.setBoundsInScreen(result13);
                        // Focus index 0 maps to id 1 and focus index 1 to id 99, the same mapping
                        // performAction uses when it sets the focus.
                        result12.setAccessibilityFocused((virtualViewId == 1 && view4.getFocusIndex() == 0) || (virtualViewId == 99 && view4.getFocusIndex() == 1));
                        return result12;
                    }
                }
                return null;
            }
            case 4: {
                InputKeyboardView view5 = (InputKeyboardView) this.view;
                // An inactive keyboard exposes no nodes.
                if (!view5.isActive()) {
                    return null;
                }
                // The children come from the current layout's flat item list, so switching layouts
                // changes both the child count and what each id refers to.
                List<MenuEntry> list2 = view5.getCurrentLayout().getFlatItems();
                if (virtualViewId == -1) {
                    AccessibilityNodeInfo result14 = AccessibilityNodeInfo.obtain(view5);
                    view5.onInitializeAccessibilityNodeInfo(result14);
                    result14.setClassName("android.view.View");
                    result14.setPackageName(view5.getContext().getPackageName());
                    // The host description joins the title, the layout name and the count of typed
                    // characters.
                    result14.setContentDescription(view5.getTitle() + "，" + view5.getCurrentLayout().getName() + "键盘，已输入 " + view5.getInputBuffer().length() + " 位");
                    result14.addChild(view5, 1);
                    int size5 = list2.size();
                    for (int i8 = 0; i8 < size5; i8++) {
                        result14.addChild(view5, i8 + 2);
                    }
                    return result14;
                }
                RectF inputRect;
                if (virtualViewId == 1) {
                    inputRect = view5.getInputRect();
                } else {
                    // Ids from 2 upward index hit rectangles at id - 2; an index outside the list
                    // gives no node.
                    inputRect = (RectF) CollectionsKt.getOrNull(view5.getHitRects(), virtualViewId - 2);
                    if (inputRect == null) {
                        return null;
                    }
                }
                AccessibilityNodeInfo result16 = AccessibilityNodeInfo.obtain();
                result16.setPackageName(view5.getContext().getPackageName());
                result16.setClassName("android.widget.Button");
                result16.setSource(view5, virtualViewId);
                result16.setParent(view5);
                // Id 1 reads the input with its hint; every other id reads the key label at id -
                // 2.
                result16.setContentDescription(virtualViewId == 1 ? view5.describeInputWithHint() : view5.keyLabelAt(virtualViewId - 2));
                result16.setEnabled(true);
                result16.setVisibleToUser(true);
                result16.setFocusable(true);
                result16.setClickable(true);
                result16.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                Rect result17 = new Rect((int) inputRect.left, (int) inputRect.top, (int) inputRect.right, (int) inputRect.bottom);
                result16.setBoundsInParent(result17);
                result16.setBoundsInScreen(result17);
                return result16;
            }
            default: {
                VolumeSliderPanel view6 = (VolumeSliderPanel) this.view;
                // A hidden panel exposes no nodes.
                if (view6.getShown()) {
                    VolumeChannel[] items = view6.getItems();
                    if (virtualViewId == -1) {
                        AccessibilityNodeInfo result18 = AccessibilityNodeInfo.obtain(view6);
                        result18.setClassName("android.view.View");
                        result18.setPackageName(view6.getContext().getPackageName());
                        result18.setContentDescription("音量调节");
                        // sliders use ids 1..n, the close button 99
                        int length = items.length;
                        int i10 = 0;
                        // As with the room bars, the increment comes first, so n channels get ids
                        // 1 to n, followed by the close button at 99.
                        while (i10 < length) {
                            i10++;
                            result18.addChild(view6, i10);
                        }
                        result18.addChild(view6, 99);
                        return result18;
                    }
                    // getTrackRect and describeNode both take the virtual id and decide which ids
                    // exist; a null from either means no node.
                    RectF trackRect = view6.getTrackRect(virtualViewId);
                    if (trackRect != null) {
                        String description = view6.describeNode(virtualViewId);
                        if (description != null) {
                            AccessibilityNodeInfo result20 = AccessibilityNodeInfo.obtain();
                            result20.setPackageName(view6.getContext().getPackageName());
                            result20.setClassName(virtualViewId == 99 ? "android.widget.Button" : "android.widget.SeekBar");
                            result20.setSource(view6, virtualViewId);
                            result20.setParent(view6);
                            result20.setContentDescription(description);
                            result20.setEnabled(true);
                            result20.setVisibleToUser(true);
                            result20.setFocusable(true);
                            result20.setClickable(true);
                            result20.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                            Rect result21 = new Rect((int) trackRect.left, (int) trackRect.top, (int) trackRect.right, (int) trackRect.bottom);
                            result20.setBoundsInParent(result21);
                            result20.setBoundsInScreen(result21);
                            int focusIndex = view6.getFocusIndex();
                            // For sliders, the focus index equals id - 1; the close button is
                            // focused when the focus index equals the channel count. With 3
                            // channels, focus index 3 marks id 99.
                            result20.setAccessibilityFocused(focusIndex == virtualViewId - 1 || (virtualViewId == 99 && focusIndex == items.length));
                            return result20;
                        }
                    }
                }
                return null;
            }
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        switch (this.kind) {
            case 0: {
                Keypad view = (Keypad) this.view;
                if (!view.isActive()) {
                    return false;
                }
                List<SettingItem> list = view.getKeys();
                // The keypad handles only click and focus, so clear-focus returns false.
                if (action != 16) {
                    if (action != 64) {
                        return false;
                    }
                    // Id 1 is the input field, and for it i stays -1 because no key is selected.
                    boolean z3 = virtualViewId == 1;
                    int i = -1;
                    if (!z3) {
                        i = virtualViewId - 2;
                        // The range check uses the keys list, so an id is rejected before
                        // setSelectedIndex can receive an index that is out of range.
                        if (i < 0 || i >= list.size()) {
                            return false;
                        }
                        view.setSelectedIndex(i);
                        view.invalidate();
                    }
                    // The focus event is sent for the input field as well as for keys.
                    view.sendFocusEvent(virtualViewId);
                    if (AccessibilityHelper.isAccessibilityActive(view)) {
                        // This speaks either the input description or the chosen key's label, each
                        // with a full stop appended.
                        view.speak(CollectionsKt.listOf(z3 ? new TextPayload(StringUtils.concat2(view.describeInput(), "。")) : new TextPayload(StringUtils.concat2(Keypad.keyLabel(list.get(i)), "。"))));
                    }
                } else if (virtualViewId == 1) {
                    // Clicking the input field posts a hide task for the keypad instead of
                    // selecting a key.
                    view.post(new ViewHideTask(view, 1));
                } else {
                    int i2 = virtualViewId - 2;
                    SettingItem metaManager = (SettingItem) CollectionsKt.getOrNull(list, i2);
                    if (metaManager == null) {
                        return false;
                    }
                    // A key click posts a dispatch task carrying the key's index, the view and the
                    // key itself.
                    view.post(new UiDispatchTask(i2, 1, view, metaManager));
                }
                return true;
            }
            case 1: {
                MenuStackView view2 = (MenuStackView) this.view;
                if (virtualViewId == -1) {
                    // The host accepts only a click, and only on a TEXT page, where it turns the
                    // page forward.
                    if (action != 16 || MenuStackView.currentPage(view2).getKind() != PageKind.TEXT) {
                        return false;
                    }
                    view2.turnPage2(1, false);
                } else {
                    DisplayPage empty = MenuStackView.EMPTY_PAGE;
                    Runnable runnable;
                    if (virtualViewId >= 9000) {
                        int slotIndex = virtualViewId - 9000;
                        // An id whose slot is no longer built for the current page is rejected for
                        // every action.
                        Pair pair = (Pair) CollectionsKt.getOrNull(view2.buildSlots(MenuStackView.currentPage(view2)), slotIndex);
                        if (pair == null) {
                            return false;
                        }
                        if (action != 16) {
                            if (action != 64) {
                                if (action != 128) {
                                    return false;
                                }
                                // Clearing focus drops the view's focused flag only if this slot
                                // is the pending one. 65536 is the accessibility-focus-cleared
                                // event type, and the result is true even when nothing changed.
                                if (slotIndex == MenuStackView.currentPage(view2).getPendingId()) {
                                    view2.setFocused(false);
                                }
                                view2.invalidate();
                                view2.announceItemEvent(virtualViewId, 65536);
                                return true;
                            }
                            // Focusing a slot that already holds focus returns false, so no
                            // duplicate focus event or announcement is produced.
                            if (slotIndex == MenuStackView.currentPage(view2).getPendingId() && view2.getFocused()) {
                                return false;
                            }
                            // The slot becomes the pending id and its label is stored as the page
                            // tag. 32768 is the accessibility-focused event type, and findFocus
                            // later reports this slot.
                            MenuStackView.currentPage(view2).setPendingId(slotIndex);
                            MenuStackView.currentPage(view2).setTag((String) pair.getFirst());
                            view2.setFocused(true);
                            view2.invalidate();
                            view2.announceItemEvent(virtualViewId, 32768);
                            if (!AccessibilityHelper.isAccessibilityActive(view2)) {
                                return true;
                            }
                            // The menu is announced only while accessibility is active; otherwise
                            // the focus change happens silently.
                            view2.announceMenu("");
                            return true;
                        }
                        Logger.INSTANCE.gesture("菜单", "系统读屏点按按钮「" + pair.getFirst() + "」");
                        // Slot clicks are logged, then the runnable is posted by the shared call
                        // after the branches.
                        runnable = new TaskRunner(9, pair);
                    } else {
                        int itemIndex = virtualViewId - 1;
                        MenuItem menuItem = (MenuItem) CollectionsKt.getOrNull(MenuStackView.currentPage(view2).getItems(), itemIndex);
                        if (menuItem == null) {
                            return false;
                        }
                        if (action != 16) {
                            if (action != 64) {
                                if (action != 128) {
                                    return false;
                                }
                                // Clearing focus on an item unsets the focused flag only when it
                                // is the current item and no slot is pending, so a pending slot
                                // keeps the view focused.
                                if (itemIndex == MenuStackView.currentPage(view2).getIndex() && MenuStackView.currentPage(view2).getPendingId() < 0) {
                                    view2.setFocused(false);
                                }
                                view2.invalidate();
                                view2.announceItemEvent(virtualViewId, 65536);
                                return true;
                            }
                            if (itemIndex == MenuStackView.currentPage(view2).getIndex() && view2.getFocused()) {
                                return false;
                            }
                            // Focusing an item clears the pending slot (-1), which makes findFocus
                            // report the item rather than a stale slot. The selected index becomes
                            // the slot that corresponds to this item.
                            MenuStackView.currentPage(view2).setIndex(itemIndex);
                            MenuStackView.currentPage(view2).setPendingId(-1);
                            MenuStackView.currentPage(view2).setSelectedIndex(view2.findSlotForIndex(itemIndex));
                            view2.setFocused(true);
                            view2.invalidate();
                            view2.announceItemEvent(virtualViewId, 32768);
                            if (!AccessibilityHelper.isAccessibilityActive(view2)) {
                                return true;
                            }
                            view2.announceMenu("");
                            return true;
                        }
                        Logger.INSTANCE.gesture("菜单",
                                new StringBuilder("系统读屏点按第 ").append(virtualViewId).append(" 项「").append(menuItem.getLabel()).append("」").toString());
                        runnable = new UiDispatchTask(itemIndex, 5, view2, menuItem);
                    }
                    // Both click paths reach this post, so slot and item clicks run after the
                    // callback returns.
                    view2.post(runnable);
                }
                return true;
            }
            case 2: {
                RoomPanel view3 = (RoomPanel) this.view;
                // The room panel does not check the id here, so any id's click is posted and any
                // id can become pressedIndex.
                switch (action) {
                    case 16:
                        view3.post(new TaskRunnable2(view3, virtualViewId, 3));
                        break;
                    case 64:
                        view3.pressedIndex = virtualViewId;
                        view3.sendAccessibilityEvent(virtualViewId, 32768);
                        if (AccessibilityHelper.isAccessibilityActive(view3)) {
                            String textForIndex = view3.textForIndex(virtualViewId);
                            // Only non-blank text is announced, so ids without text produce a
                            // focus event but no speech.
                            if (textForIndex != null && !StringsKt.isBlank(textForIndex)) {
                                view3.announce(CollectionsKt.listOf(new TextPayload(textForIndex)));
                            }
                        }
                        break;
                    case 128:
                        // pressedIndex is reset only if this id held it; clearing an unrelated id
                        // leaves the current focus alone.
                        if (view3.pressedIndex == virtualViewId) {
                            view3.pressedIndex = -1;
                        }
                        view3.sendAccessibilityEvent(virtualViewId, 65536);
                        break;
                    default:
                        return false;
                }
                return true;
            }
            case 3: {
                BackgroundOpacityView view4 = (BackgroundOpacityView) this.view;
                // A hidden panel rejects every action.
                if (!view4.getShown()) {
                    return false;
                }
                switch (action) {
                    case 16:
                        view4.post(new TaskRunnable2(virtualViewId, view4, 4));
                        break;
                    case 64:
                        // Any id other than 99 is treated as the slider, focus index 0.
                        view4.setFocusIndex(virtualViewId == 99 ? 1 : 0);
                        view4.invalidate();
                        view4.sendAccessibilityEvent(virtualViewId, 32768);
                        if (AccessibilityHelper.isAccessibilityActive(view4)) {
                            view4.announceHint();
                        }
                        break;
                    case 128:
                        view4.sendAccessibilityEvent(virtualViewId, 65536);
                        break;
                    default:
                        return false;
                }
                return true;
            }
            case 4: {
                InputKeyboardView view5 = (InputKeyboardView) this.view;
                // An inactive keyboard rejects every action.
                if (!view5.isActive()) {
                    return false;
                }
                if (action != 16) {
                    if (action != 64) {
                        return false;
                    }
                    boolean z4 = virtualViewId == 1;
                    int i3 = -1;
                    if (!z4) {
                        i3 = virtualViewId - 2;
                        // The key must exist in the current layout's flat list; the hit-rectangle
                        // list is not consulted here.
                        if (CollectionsKt.getOrNull(view5.getCurrentLayout().getFlatItems(), i3) == null) {
                            return false;
                        }
                        view5.setSelectedIndex(i3);
                        view5.invalidate();
                    }
                    view5.sendFocusEvent(virtualViewId);
                    if (AccessibilityHelper.isAccessibilityActive(view5)) {
                        // The input field is spoken with its hint as is; a key label gets a full
                        // stop appended.
                        view5.sayItems(CollectionsKt.listOf(z4 ? new TextPayload(view5.describeInputWithHint()) : new TextPayload(view5.keyLabelAt(i3).concat("。"))));
                    }
                } else if (virtualViewId == 1) {
                    // Clicking the input field posts a refresh task for the keyboard view.
                    view5.post(new DelayedViewRefresh(view5, 1));
                } else {
                    int keyIndex = virtualViewId - 2;
                    MenuEntry keyItem = (MenuEntry) CollectionsKt.getOrNull(view5.getCurrentLayout().getFlatItems(), keyIndex);
                    if (keyItem == null) {
                        return false;
                    }
                    // A key click posts a dispatch task carrying the key's index, the view and the
                    // key entry.
                    view5.post(new UiDispatchTask(keyIndex, 6, view5, keyItem));
                }
                return true;
            }
            default: {
                VolumeSliderPanel view6 = (VolumeSliderPanel) this.view;
                // A hidden panel rejects every action.
                if (!view6.getShown()) {
                    return false;
                }
                switch (action) {
                    case 16:
                        view6.post(new TaskRunnable2(virtualViewId, view6, 7));
                        break;
                    case 64: {
                        VolumeChannel[] items = view6.getItems();
                        // Id 99 maps to the focus index equal to the channel count, and any other
                        // id maps to id - 1; id 2 becomes focus index 1.
                        view6.setFocusIndex(virtualViewId == 99 ? items.length : virtualViewId - 1);
                        view6.invalidate();
                        view6.sendAccessibilityEvent(virtualViewId, 32768);
                        if (AccessibilityHelper.isAccessibilityActive(view6)) {
                            int focusIndex = view6.getFocusIndex();
                            // A focus index at or past the channel count means the close button,
                            // which gets its own fixed phrase. Otherwise the channel is described,
                            // and getOrNull skips speech for a negative index such as the one id 0
                            // produces.
                            if (focusIndex >= items.length) {
                                VolumeSliderPanel.announce(CollectionsKt.listOf(new TextPayload("完成。双击关上音量调节。")));
                            } else {
                                VolumeChannel volumeItem = (VolumeChannel) ArraysKt.getOrNull(items, focusIndex);
                                if (volumeItem != null) {
                                    VolumeSliderPanel.announce(CollectionsKt.listOf(new TextPayload(VolumeSliderPanel.describeVol(volumeItem))));
                                }
                            }
                        }
                        break;
                    }
                    case 128:
                        view6.sendAccessibilityEvent(virtualViewId, 65536);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        }
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public AccessibilityNodeInfo findFocus(int focus) {
        AccessibilityNodeInfo accessibilityNodeInfo;
        switch (this.kind) {
            case 1:
                MenuStackView view = (MenuStackView) this.view;
                accessibilityNodeInfo = null;
                if (view.getFocused() && focus == 2) {
                    // A pending slot wins over the current item, matching performAction, which
                    // sets pendingId to -1 whenever an item takes focus.
                    if (MenuStackView.currentPage(view).getPendingId() >= 0 && CollectionsKt.getOrNull(view.buildSlots(MenuStackView.currentPage(view)), MenuStackView.currentPage(view).getPendingId()) != null) {
                        accessibilityNodeInfo = createAccessibilityNodeInfo(MenuStackView.currentPage(view).getPendingId() + 9000);
                    } else if (MenuStackView.currentPage(view).getKind() == PageKind.LIST && CollectionsKt.getOrNull(MenuStackView.currentPage(view).getItems(), MenuStackView.currentPage(view).getIndex()) != null) {
                        accessibilityNodeInfo = createAccessibilityNodeInfo(MenuStackView.currentPage(view).getIndex() + 1);
                    }
                }
                break;
            default:
                accessibilityNodeInfo = super.findFocus(focus);
                break;
        }
        return accessibilityNodeInfo;
    }
}
