/*
 * Each subclass calls setContentView with its own layout as usual, and the override wraps that
 * layout in the drawer screen. It then wires the menu button and the drawer's item listener. The
 * item listener maps each menu id to an Activity class and starts it unless it is the current
 * screen.
 */
package com.app.phlebio.activity

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.app.phlebio.R
import com.google.android.material.navigation.NavigationView

/**
 * Puts the subclass's layout inside a drawer with a title bar; the drawer's items open Home,
 * the supply hubs, the messages and the order dashboard.
 */
open class DrawerBaseActivity : AppCompatActivity() {

    lateinit var navigationView: NavigationView
    lateinit var txtTitle: TextView

    /**
     * The shared drawer layout goes in first. The subclass layout is then inflated straight into
     * contentFrame, because attachToRoot is true.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_drawer_base)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        layoutInflater.inflate(layoutResID, findViewById<FrameLayout>(R.id.contentFrame), true)
        // txtTitle and navigationView are lateinit and assigned only here. Reading them before
        // setContentView throws UninitializedPropertyAccessException.
        txtTitle = findViewById(R.id.txtDrawerTitle)
        navigationView = findViewById(R.id.navigationView)
        findViewById<View>(R.id.btnMenu).setOnClickListener { drawerLayout.openDrawer(Gravity.START) }
        navigationView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawers()
            // Any id not listed, including the dashboard item, opens MainActivity.
            val target = when (item.itemId) {
                R.id.action_home -> NewMainActivity::class.java
                R.id.action_hubs -> SupplyMapActivity::class.java
                R.id.action_messages -> AdminSubjectsActivity::class.java
                else -> MainActivity::class.java
            }
            // This compares the exact runtime class. Choosing the screen already shown just closes
            // the drawer and stacks no second copy.
            if (target != javaClass) {
                startActivity(Intent(this, target))
            }
            // Returning true marks the tapped item as selected.
            true
        }
    }
}
