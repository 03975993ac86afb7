package cn.uc.appmall.apk.merge;

/**
 * @description: zip格式常量接口（暂无成员），ZipDecode、ZipEntry、ZipMerge实现它
 */
public interface ZipConstants
{
}
