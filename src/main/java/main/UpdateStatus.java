/*
 * Update-check modes, stored under the CheckUpdate key of Update.property.
 */
package main;

enum UpdateStatus {
    Always, Once, None
}
