/*
 * Keeps two lists indexed by page position: the live fragment at each position, and the state
 * saved when a page was destroyed. instantiateItem, destroyItem and removeItem add and remove
 * fragments through one pending transaction, which stays open until finishUpdate commits it.
 * setPrimaryItem moves the menu visibility and the user-visible hint to the shown page. saveState
 * writes both lists into a Bundle, and restoreState rebuilds them by position.
 */
package com.branotra.smartcontrollerapp

import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * A FragmentStatePagerAdapter whose pages can be removed: removeItem drops the fragment and the
 * saved state at a position, and the later pages move down one place with their state.
 * Fragments are found by identity in destroyItem, so a page destroyed after its removal saves
 * nothing over its neighbour.
 */
abstract class DynamicFragmentStatePagerAdapter(private val fm: FragmentManager) : PagerAdapter() {

    /**
     * Null marks a position without a live fragment; instantiateItem grows this list as needed and
     * removeItem shrinks it.
     */
    private val fragments = ArrayList<Fragment?>()
    private val savedStates = ArrayList<Fragment.SavedState?>()
    /**
     * Opened lazily by currentTransaction and shared by every add and remove until finishUpdate
     * commits it and clears it.
     */
    private var transaction: FragmentTransaction? = null
    private var primaryItem: Fragment? = null

    abstract fun getItem(position: Int): Fragment

    fun removeItem(position: Int) {
        // Each list is checked on its own, since either may be shorter than the position. Removing
        // shifts every later entry down, so removing position 1 of [A, B, C] leaves [A, C], with C
        // now at 1.
        if (position < fragments.size) {
            val fg = fragments.removeAt(position)
            if (fg != null) currentTransaction().remove(fg)
        }
        if (position < savedStates.size) savedStates.removeAt(position)
    }

    private fun currentTransaction(): FragmentTransaction {
        if (transaction == null) transaction = fm.beginTransaction()
        return transaction!!
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A fragment already live at the position is returned as is instead of being built again.
        if (position < fragments.size) {
            val existing = fragments[position]
            if (existing != null) return existing
        }
        val fg = getItem(position)
        // State saved when this position was last destroyed is given to the new fragment before it
        // is added.
        if (position < savedStates.size) {
            val state = savedStates[position]
            if (state != null) fg.setInitialSavedState(state)
        }
        // Pads with nulls so the position can be set directly; size 1 and position 3 adds three
        // nulls, giving size 4.
        while (fragments.size <= position) fragments.add(null)
        // Stays hidden until setPrimaryItem picks it.
        fg.setMenuVisibility(false)
        fg.userVisibleHint = false
        fragments[position] = fg
        currentTransaction().add(container.id, fg)
        return fg
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val fg = obj as Fragment
        // The fragment's current slot can differ from position once removeItem has shifted the
        // lists.
        val index = fragments.indexOf(fg)
        if (index >= 0) {
            while (savedStates.size <= index) savedStates.add(null)
            // Only an added fragment has state to save; otherwise the slot's saved state is
            // cleared.
            savedStates[index] = if (fg.isAdded) fm.saveFragmentInstanceState(fg) else null
            fragments[index] = null
        }
        currentTransaction().remove(fg)
        if (fg === primaryItem) primaryItem = null
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val fg = obj as Fragment
        if (fg !== primaryItem) {
            primaryItem?.setMenuVisibility(false)
            primaryItem?.userVisibleHint = false
            fg.setMenuVisibility(true)
            fg.userVisibleHint = true
            primaryItem = fg
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        // Runs the pending adds and removes at once, and still commits after the activity has
        // saved its state.
        transaction?.commitNowAllowingStateLoss()
        transaction = null
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (obj as Fragment).view === view
    }

    override fun saveState(): Parcelable? {
        val state = Bundle()
        // Saved states go in as one array in position order, and each added fragment under "f"
        // plus its position, such as f2.
        state.putParcelableArray("states", savedStates.toTypedArray())
        for (i in fragments.indices) {
            val fg = fragments[i]
            if (fg != null && fg.isAdded) fm.putFragment(state, "f$i", fg)
        }
        return state
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        if (state !is Bundle) return
        state.classLoader = loader
        savedStates.clear()
        fragments.clear()
        state.getParcelableArray("states")?.forEach { savedStates.add(it as Fragment.SavedState?) }
        // Every key starting with f is read as a fragment slot, and the digits after the f give
        // its position.
        for (key in state.keySet()) {
            if (!key.startsWith("f")) continue
            val index = key.substring(1).toInt()
            val fg = fm.getFragment(state, key) ?: continue
            while (fragments.size <= index) fragments.add(null)
            fg.setMenuVisibility(false)
            fragments[index] = fg
        }
    }
}
