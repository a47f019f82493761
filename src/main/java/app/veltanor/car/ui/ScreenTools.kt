/*
 * Maps each tab and overlay to the ScreenTool that controls it. AppControl then uses those tools
 * to order the tab rail and to drop tabs or overlays whose tool is off. Several screens share one
 * tool, so switching off a tool hides all of them together.
 */
package app.veltanor.car.ui

import app.veltanor.car.core.AppControl
import app.veltanor.car.core.ScreenTool

object ScreenTools {
    fun of(tab: Tab): ScreenTool = when (tab) {
        Tab.HOME         -> ScreenTool.HOME
        // MAINTENANCE shares RECORDS with the record overlays, so both follow the same switch.
        Tab.MAINTENANCE  -> ScreenTool.RECORDS
        Tab.LOG          -> ScreenTool.LOG
        Tab.CENTERS      -> ScreenTool.CENTERS
        Tab.CODE         -> ScreenTool.CODE
        Tab.CAPABILITIES -> ScreenTool.CAPABILITIES
        Tab.THEMES       -> ScreenTool.THEMES
        Tab.SETTINGS     -> ScreenTool.SETTINGS
        Tab.ASSISTANT    -> ScreenTool.ASSISTANT
    }

    /**
     * Mixed is-checks and plain values: data overlays match by type, singleton overlays by
     * equality.
     */
    fun of(overlay: Overlay): ScreenTool = when (overlay) {
        is Overlay.EventDetail, Overlay.ReadingDetail, Overlay.SimChooser -> ScreenTool.ALERTS
        is Overlay.LogDetail, is Overlay.AddLog                           -> ScreenTool.LOG
        is Overlay.RecordDetail, Overlay.AddRecord                        -> ScreenTool.RECORDS
        Overlay.Reminders                                                 -> ScreenTool.REMINDERS
        Overlay.Battery                                                   -> ScreenTool.BATTERY
        Overlay.Handoff                                                   -> ScreenTool.HANDOFF
        Overlay.Pairing                                                   -> ScreenTool.ACCOUNT
        Overlay.Inbox                                                     -> ScreenTool.INBOX
        Overlay.VehicleLink                                               -> ScreenTool.VEHICLE_LINK
        Overlay.Finance                                                   -> ScreenTool.FINANCE
        Overlay.Documents, is Overlay.EditDocument                        -> ScreenTool.DOCUMENTS
        is Overlay.AddExpense -> if (overlay.category == "fuel") ScreenTool.FUEL else ScreenTool.EXPENSES
        Overlay.Scan                                                      -> ScreenTool.SCAN
        Overlay.Walkie                                                    -> ScreenTool.WALKIE
        Overlay.AddVehicle, Overlay.Garage                                -> ScreenTool.GARAGE
        // Licenses has no tool of its own and is switched off along with settings.
        Overlay.Licenses                                                  -> ScreenTool.SETTINGS
    }

    /**
     * Hands every tab, in enum declaration order, to control.arrange, keyed by the key of each
     * tab's tool.
     */
    fun rail(control: AppControl): List<Tab> =
        control.arrange(Tab.values().toList()) { of(it).key }

    /**
     * Falls back to HOME when the tab's tool is off. For example, if LOG is off, asking for
     * Tab.LOG returns Tab.HOME. HOME itself is returned as is.
     */
    fun tab(control: AppControl, tab: Tab): Tab = if (control.isOff(of(tab))) Tab.HOME else tab

    /**
     * A null overlay stays null, and an overlay whose tool is off becomes null. With setup done
     * and no restricted mode, ScreenGate.surface then picks TAB.
     */
    fun overlay(control: AppControl, overlay: Overlay?): Overlay? =
        overlay?.takeIf { !control.isOff(of(it)) }
}
