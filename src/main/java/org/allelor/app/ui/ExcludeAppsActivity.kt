/*
 * Shows each installed launcher app with a toggle for whether it is excluded, and lets the user
 * add an exclusion from a picker dialog. onCreate loads the installed list once. render rebuilds
 * every row by checking that list against the repository's excluded set. Each toggle or pick
 * writes to repo.excludedApps in a lifecycle coroutine and then calls render, so the screen
 * reflects the stored set.
 */
package org.allelor.app.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.allelor.app.R
import org.allelor.app.data.Repository
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.databinding.PageExcludeAppsBinding

/** Manages the set of excluded apps, chosen from the installed launcher apps. */
class ExcludeAppsActivity : NfActivity() {
    private lateinit var binding: PageExcludeAppsBinding
    private lateinit var adapter: AppToggleAdapter

    /**
     * Read from RepositoryProvider.current on every access rather than stored.
     */
    val repo: Repository get() = RepositoryProvider.current
    /**
     * Filled only in onCreate, so apps installed while the screen is open appear only when the
     * activity is created again.
     */
    private var installed: List<Pair<String, String>> = emptyList()   // pkg, label

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PageExcludeAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.excludeBack.setOnClickListener { finish() }
        // The adapter must be assigned before render runs at the end of onCreate, because render
        // calls adapter.submit.
        adapter = AppToggleAdapter { app, checked ->
            lifecycleScope.launch {
                if (checked) repo.excludedApps.add(app.packageName) else repo.excludedApps.remove(app.packageName)
                render()
            }
        }
        binding.excludeList.layoutManager = LinearLayoutManager(this)
        binding.excludeList.adapter = adapter
        binding.excludeAddBtn.setOnClickListener { pickApp() }

        installed = loadInstalled()
        render()
    }

    /**
     * Blocks the calling thread on the suspend list call; any failure becomes an empty set, so
     * every row shows unchecked.
     */
    private fun excluded(): Set<String> = runCatching { runBlocking { repo.excludedApps.list() } }
        .getOrDefault(emptyList()).toSet()

    private fun loadInstalled(): List<Pair<String, String>> {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        val resolve = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        return resolve.mapNotNull { r ->
            val pkg = r.activityInfo?.packageName ?: return@mapNotNull null
            pkg to r.loadLabel(packageManager).toString()
        }.distinctBy { it.first }.sortedBy { it.second }
    }

    fun render() {
        val ex = excluded()
        adapter.submit(installed.map { (p, l) -> AppToggle(p, l, p in ex) })
        // The empty message depends only on the installed list, not on how many apps are excluded.
        binding.excludeEmpty.visibility = if (installed.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Picks an app to exclude from the installed apps that are not yet excluded. */
    private fun pickApp() {
        val ex = excluded()
        val candidates = installed.filterNot { it.first in ex }
        // When every installed app is already excluded, the add button does nothing.
        if (candidates.isEmpty()) return
        val names = candidates.map { it.second }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.nf_exclude_add)
            .setItems(names) { _, idx ->
                lifecycleScope.launch {
                    // candidates is captured when the dialog opens, so idx maps to the same list
                    // whose names were shown.
                    repo.excludedApps.add(candidates[idx].first)
                    render()
                }
            }
            .setNegativeButton(R.string.nf_action_cancel, null)
            .show()
    }
}
