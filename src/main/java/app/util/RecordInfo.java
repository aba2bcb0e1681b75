/*
 * Plain mutable holder for a record file's index, name, priority and source path.
 */
package app.util;

/**
 * 记录文件的简单信息。
 */
public final class RecordInfo {
    /** 记录文件的序号 */
    public int index;
    
    /** 记录文件的名字 */
    public String name;
    
    public int priority;
    
    /** 记录文件中，原始的文件路径 */
    public String url;
}
