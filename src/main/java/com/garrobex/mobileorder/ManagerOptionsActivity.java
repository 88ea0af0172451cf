package com.garrobex.mobileorder;

/**
 * The order manager's options. Its only options are those of removing old orders, so it is that
 * screen.
 */
public class ManagerOptionsActivity extends OrderDeleteManagerOptionsActivity {
}
