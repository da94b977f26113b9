/* Shows or hides a section of an error page (its text area and the icon that expands it). */
function textAreaHandler(areaId, iconId) {
    var area = document.getElementById(areaId);
    area.style.display = area.style.display == "none" ? "" : "none";
}
