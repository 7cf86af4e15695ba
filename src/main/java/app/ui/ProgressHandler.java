package app.ui;

public interface ProgressHandler extends InputField {
    public void setIndeterminate(boolean indeterminate);

    public void setCancelable(boolean cancelable);
}
