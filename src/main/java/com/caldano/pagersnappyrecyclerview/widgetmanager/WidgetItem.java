/*
 * Holds a widget id and a size. The three-argument constructor makes an instance final, after
 * which every setter throws IllegalStateException; the one-argument form stays mutable.
 */
package com.caldano.pagersnappyrecyclerview.widgetmanager;

class WidgetItem {

    private int widgetId;
    private int width;
    private int height;
    private boolean isFinal;

    WidgetItem(int widgetId){
        this.widgetId = widgetId;
    }

    @SuppressWarnings("unused")
    WidgetItem(int widgetId, int width, int height){
        this.widgetId = widgetId;
        this.width = width;
        this.height = height;
        this.isFinal = true;
    }

    int getWidgetId() {
        return widgetId;
    }

    /**
     * -1 marks an unbound entry; 0 and above count as valid.
     */
    boolean hasValidWidgetId(){
        return widgetId > -1;
    }

    void setWidgetId(int widgetId) {
        checkFinalState();

        this.widgetId = widgetId;
    }

    int getWidth() {
        return width;
    }

    void setWidth(int width) {
        checkFinalState();

        this.width = width;
    }

    int getHeight() {
        return height;
    }

    void setHeight(int height) {
        checkFinalState();

        this.height = height;
    }

    private void checkFinalState(){
        if(isFinal){
            throw new IllegalStateException("This instance of WidgetItem is final");
        }
    }
}
