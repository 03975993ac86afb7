package cn.uc.appmall.apk.merge;

/**
 * @description: zip格式常量的公共接口，ZipDecode、ZipEntry、ZipMerge实现它
 */
public interface ZipConstants
{
}
